/*
 * Fades a view in or out, or sets its state at once when animate is false. Any running animation
 * is cancelled first. Every vis other than VISIBLE ends at GONE with alpha 0.
 */
package dk.peldatec.app.util

import android.view.View

fun View.setVisibility(vis: Int, animate: Boolean) {
    animate().cancel()

    if (vis == View.VISIBLE) {
        if (animate) {
            if (visibility != View.VISIBLE) {
                // Starting from 0 only when the view was hidden keeps an already visible view from
                // flashing.
                alpha = 0f
            }

            visibility = vis

            animate()
                .setInterpolator(Interp.decelerate)
                .alpha(1f)
        } else {
            visibility = vis
            alpha = 1f
        }
    } else {
        if (animate) {
            animate()
                .setInterpolator(Interp.accelerate)
                .alpha(0f)
                .withEndAction { setVisibility(View.GONE) }
        } else {
            visibility = View.GONE
            alpha = 0f
        }
    }
}
