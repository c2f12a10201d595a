/*
 * Holds one shared accelerate and one decelerate interpolator, reused by the view fade helpers.
 */
package dk.peldatec.app.util

import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

object Interp {
    val accelerate: Interpolator = AccelerateInterpolator()
    val decelerate: Interpolator = DecelerateInterpolator()
}
