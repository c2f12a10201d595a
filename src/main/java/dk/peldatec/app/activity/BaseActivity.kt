/*
 * Subclasses supply a layout id that onCreate inflates after letting the content draw edge to edge
 * behind the system bars. setLightStatusBar switches status-bar icons to dark on API 23 and above,
 * and the fragment attach and detach callbacks are empty hooks for subclasses to override.
 */
package dk.peldatec.app.activity

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import dk.peldatec.app.fragment.BaseFragment

/**
 * Base activity
 */
abstract class BaseActivity : AppCompatActivity(), BaseFragment.FragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Make the content area of the activity expand all the way to the edges.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        setContentView(layout)
    }

    protected abstract val layout: Int

    override fun onFragmentAttached(fragment: BaseFragment<*>) {}

    override fun onFragmentDetached(fragment: BaseFragment<*>) {}

    protected fun setLightStatusBar(light: Boolean){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val content = findViewById<ViewGroup?>(android.R.id.content)
            // Assigning replaces every flag on the content view, so passing false clears all
            // system UI flags there, not only the light status bar flag.
            content?.systemUiVisibility =
                if (light) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
        }
    }
}
