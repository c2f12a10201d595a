/*
 * Base for fragments that inflate a layout chosen by a subclass and report their attach and detach
 * to the hosting context. On attach, the context is cast to the listener type and told about the
 * fragment. On detach, the same listener hears about it before the fragment leaves. A subclass
 * supplies only the layout resource and uses fragmentListener to talk to its host.
 */
package dk.peldatec.app.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.Nullable
import androidx.fragment.app.Fragment
import timber.log.Timber

abstract class BaseFragment<TFragmentListener : BaseFragment.FragmentListener> : Fragment() {
    protected var fragmentListener: TFragmentListener? = null

    @CallSuper
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The context is cast to the generic listener type. If the cast fails, the catch below
            // only logs it, and attaching still finishes.
            fragmentListener = context as TFragmentListener
            fragmentListener?.onFragmentAttached(this)
        }
        catch (e: ClassCastException) {
            Timber.e(e, "${context.javaClass.simpleName} does not implement FragmentListener for ${javaClass.simpleName}")
        }
    }

    @Nullable
    @CallSuper
    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layout, container, false)
    }

    @CallSuper
    override fun onDetach() {
        // The listener is told before super.onDetach, while the fragment is still attached to its
        // context.
        fragmentListener?.onFragmentDetached(this)
        super.onDetach()
    }

    @get:LayoutRes
    protected abstract val layout: Int

    /**
     * signals between fragment and base fragment
     */
    interface FragmentListener {

        /**
         * called for every attached fragment
         * @param fragment the fragment that got attached
         */
        fun onFragmentAttached(fragment: BaseFragment<*>)

        /**
         * called for every detached fragment
         * @param fragment the fragment that got detached
         */
        fun onFragmentDetached(fragment: BaseFragment<*>)
    }
}
