/*
 * Screen where the user picks a scale step on a wheel and sees the weight and age AkutBackend
 * gives for that step. onViewCreated restores a recently saved step from the default shared
 * preferences, configures the wheel, wires the buttons and staggers an entrance animation. Wheel
 * callbacks and the restore path both go through onScaleStepChanged. It updates the texts,
 * switches between the onboarding state (step below zero) and the normal state, and saves the step
 * with a timestamp. Between onResume and onPause, the fragment follows the activity's pager scroll
 * and blends the header between red and white.
 */
package dk.peldatec.app.fragment

import android.animation.ArgbEvaluator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.preference.PreferenceManager
import com.jakewharton.rxbinding3.view.clicks
import dk.peldatec.R
import dk.peldatec.app.activity.InfoActivity
import dk.peldatec.app.activity.MainActivity
import dk.peldatec.app.activity.PDFActivity
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.app.service.SCALE_INTERVALS
import dk.peldatec.app.util.setVisibility
import dk.peldatec.app.widget.Wheel
import io.reactivex.disposables.Disposable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class MainFragment : BaseFragment<BaseFragment.FragmentListener>(), Wheel.RotationListener, Wheel.DiscreetListener {
    @LayoutRes
    override val layout = R.layout.fragment_main

    private val colorInterp = ArgbEvaluator()
    /**
     * Format string with a placeholder for the weight, loaded in onViewCreated before the first
     * step is shown.
     */
    private var kg: String? = null
    /**
     * -1 means no step has been chosen yet; any negative step puts the screen in the onboarding
     * state.
     */
    private var scaleStep = -1
    /**
     * Null until the first onScaleStepChanged, so that first call always applies the alpha and
     * visibility for the current state.
     */
    private var onboarding: Boolean? = null
    private var toolbarInfoShown = false

    /**
     * Live only between onResume and onPause.
     */
    private var viewPagerScrollDelegateDisposable: Disposable? = null

    companion object {
        /**
         * Returns a new instance of this fragment.
         */
        fun newInstance(): MainFragment {
            return MainFragment()
        }

        const val SP_PERSIST_TIME = "arg_persist_time"
        const val SP_SCALE_STEP = "arg_scale_step"
        const val SP_TOOLBAR_INFO_SHOWN = "arg_toolbar_info_shown"

        /**
         * If the activity has been closed for less than this amount,
         * its scale step will be restored
         *
         * 30min = 1,800,000ms
         */
        const val RESTORE_TIME_LIMIT = 30 * 60 * 1000
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        kg = getString(R.string.scale_weight_kg)

        val ctx = context
        if (ctx != null) {
            val defaultSP = PreferenceManager.getDefaultSharedPreferences(ctx)

            // The default -1 makes a missing time fail the check. Example: a step saved 20 minutes
            // ago passes the 30-minute limit and is restored; after 40 minutes scaleStep stays -1
            // and onboarding is shown.
            if (defaultSP.getLong(SP_PERSIST_TIME, -1) > System.currentTimeMillis() - RESTORE_TIME_LIMIT)
                scaleStep = defaultSP.getInt(SP_SCALE_STEP, -1)
            toolbarInfoShown = defaultSP.getBoolean(SP_TOOLBAR_INFO_SHOWN, false)
        }

        // The wheel's 0 to 5 rotation range is split into SCALE_INTERVALS discrete steps, and
        // those steps drive the scale step.
        with(requireView().findViewById<Wheel>(R.id.main_wheel)) {
            rotationMin = 0.0F
            rotationMax = 5.0F
            discreetSteps = SCALE_INTERVALS
            animateOnLayout = true
        }

        requireView().findViewById<Wheel>(R.id.main_wheel).setRotationListener(this)
        requireView().findViewById<Wheel>(R.id.main_wheel).setDiscreetListener(this)

        val wheelOkBtn: AppCompatButton = requireView().findViewById(R.id.main_wheel_ok)
        // scaleStep is read when the button is clicked, so the PDF always matches the step shown
        // at that moment.
        wheelOkBtn.clicks().subscribe {
            val scaleValue = AkutBackend.getInstance().getScaleValue(scaleStep)
            context?.let { context ->
                if (scaleValue != null) {
                    PDFActivity.show(context, "", scaleValue.file, false, 0, true)
                }
            }
        }

        val infoBtn: AppCompatImageButton = requireView().findViewById(R.id.main_button_info)
        infoBtn.clicks().subscribe {
            context?.let { context ->
                InfoActivity.show(context)
            }
        }

        // The banner starts hidden and is shown only if it has never been dismissed; tapping it
        // dismisses it.
        requireView().findViewById<ConstraintLayout>(R.id.main_toolbar_info).visibility = View.GONE
        if (!toolbarInfoShown) {

            requireView().findViewById<ConstraintLayout>(R.id.main_toolbar_info).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.main_toolbar_info).clicks().subscribe {
                hideToolbarInfo()
            }
        }

        // Applies the restored step, or -1, without animation; -1 leaves the wheel at 0 but keeps
        // the onboarding state.
        setScaleStep(scaleStep)

        var delay = 0L
        val deceler = DecelerateInterpolator(1.2f)

        arrayOf(
                requireView().findViewById<View>(R.id.main_top_weight),
                requireView().findViewById<View>(R.id.main_toolbar_info),
                requireView().findViewById<View>(R.id.main_top_weight_underscore),
                requireView().findViewById<View>(R.id.main_top_age),
                requireView().findViewById<View>(R.id.main_wheel_onboarding),
                requireView().findViewById<View>(R.id.main_wheel_ok),
                requireView().findViewById<View>(R.id.main_logo_hospital),
                requireView().findViewById<View>(R.id.main_button_info),
                requireView().findViewById<View>(R.id.main_logo_parat)
        ).forEach { v ->
            if (v.isVisible) {
                // Each visible view starts 70 ms after the previous one, so the first starts at 70
                // ms, the second at 140 ms and so on. Hidden views are skipped, so they leave no
                // gaps.
                delay += 70

                v.alpha = 0f
                v.scaleX = 1.3f
                v.scaleY = 1.3f

                v.animate().alpha(1f).setDuration(500).setStartDelay(delay).setInterpolator(deceler)
                        .scaleX(1f).scaleY(1f)
            }
        }

    }

    private fun hideToolbarInfo() {
        // The guard makes the fade and the preference write happen only while the banner is not
        // already gone.
        if (requireView().findViewById<ConstraintLayout>(R.id.main_toolbar_info).visibility != View.GONE) {
            requireView().findViewById<ConstraintLayout>(R.id.main_toolbar_info).animate()
                .setDuration(500).alpha(0f).setInterpolator(DecelerateInterpolator(1.2f)).withEndAction {
                    requireView().findViewById<ConstraintLayout>(R.id.main_toolbar_info).visibility = View.GONE
                }

            // Saving the flag keeps the banner hidden on later launches, because onViewCreated
            // reads it.
            context?.let { ctx ->
                val defaultSP = PreferenceManager.getDefaultSharedPreferences(ctx)
                val edit = defaultSP.edit()
                edit.putBoolean(SP_TOOLBAR_INFO_SHOWN, true)
                edit.apply()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        context?.let {
            val red = ContextCompat.getColor(it, R.color.theme_red)
            val white = ContextCompat.getColor(it, R.color.white)

            viewPagerScrollDelegateDisposable = MainActivity.registerViewPagerScrollDelegate().subscribe { i ->
                val c = i.position + i.positionOffset
                // c is the pager position plus its offset. The fraction is 0 at page 1, which
                // gives red, and 1 at page 0 or at page 2 and beyond, which gives white. Example:
                // c = 0.5 blends the two colours halfway.
                val fraction = min(abs(1 - c), 1f)

                val evaluate = colorInterp.evaluate(fraction, red, white)
                requireView().findViewById<View>(R.id.main_top_background).setBackgroundColor(evaluate as Int)
            }
        }
    }

    override fun onPause() {
        // Stops header updates while paused; onResume subscribes again.
        viewPagerScrollDelegateDisposable?.dispose()
        super.onPause()
    }

    override fun onWheelRotated(wheel: Wheel, rotation: Float, normalized: Float?) {
        // The first rotation during onboarding moves to step 0, which leaves the onboarding state.
        if (onboarding == true) {
            setScaleStep(0)
        }
        // Any rotation dismisses the info banner.
        hideToolbarInfo()
    }
    override fun onDiscreetStep(wheel: Wheel, step: Int) {
        // Steps chosen by the user are animated, unlike the restore path in setScaleStep.
        onScaleStepChanged(step, true)
    }

    private fun setScaleStep(step: Int) {
        // The wheel cannot show a negative step, so it is clamped to 0, while the raw step is
        // still passed on so that -1 keeps the onboarding state.
        requireView().findViewById<Wheel>(R.id.main_wheel).discreetStep = max(step, 0)
        onScaleStepChanged(step, false)
    }

    private fun onScaleStepChanged(step: Int, animate: Boolean) {
        scaleStep = step
        val scaleValue = AkutBackend.getInstance().getScaleValue(step)
        requireView().findViewById<AppCompatTextView>(R.id.main_top_weight).text =
                kg?.let { String.format(it, scaleValue.weight) }

        requireView().findViewById<AppCompatTextView>(R.id.main_top_age).text = scaleValue.age

        val nowOnboarding = step < 0
        // Alpha and visibility change only on the first call or when the onboarding state flips,
        // not on every step.
        if (null == onboarding || onboarding != nowOnboarding) {
            onboarding = nowOnboarding

            // In the onboarding state, the weight and age are dimmed to half alpha.
            val alpha = if (nowOnboarding) 0.5f else 1f
            if (animate) {
                arrayOf(
                        requireView().findViewById<View>(R.id.main_top_weight),
                        requireView().findViewById<View>(R.id.main_top_weight_underscore),
                        requireView().findViewById<View>(R.id.main_top_age)
                ).forEach { v ->
                    v.animate().alpha(alpha)
                }
            } else {
                requireView().findViewById<View>(R.id.main_top_weight).alpha = alpha
                requireView().findViewById<View>(R.id.main_top_weight_underscore).alpha = alpha
                requireView().findViewById<View>(R.id.main_top_age).alpha = alpha
            }

            requireView().findViewById<AppCompatButton>(R.id.main_wheel_ok).setVisibility(
                    if (nowOnboarding) View.GONE else View.VISIBLE,
                    animate
            )
            requireView().findViewById<AppCompatTextView>(R.id.main_wheel_onboarding).setVisibility(
                    if (nowOnboarding) View.VISIBLE else View.GONE,
                    animate
            )
        }

        // Every step change, including -1, saves the step and the current time, so the 30-minute
        // restore window counts from the last change.
        context?.let {
            val defaultSP = PreferenceManager.getDefaultSharedPreferences(it)
            val edit = defaultSP.edit()
            edit.putInt(SP_SCALE_STEP, scaleStep)
            edit.putLong(SP_PERSIST_TIME, System.currentTimeMillis())
            edit.apply()
        }
    }
}
