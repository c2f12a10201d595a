/*
 * Ties a ViewPager's scrolling to a tab strip: it slides and resizes an indicator between tabs,
 * blends the background and indicator colours, and tints every tab view. Each page scroll event
 * feeds onPageScrolled with the page index and the offset toward the next page. Each TabDescriptor
 * holds a tab's view and colours, plus the x and width measured from that view after layout,
 * either at once or from a one-shot layout listener.
 */
package dk.peldatec.app.view

import android.animation.ArgbEvaluator
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.jakewharton.rxbinding3.viewpager.pageScrollEvents
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class ViewPagerEventListener(viewPager: ViewPager, private val tabIndicator: View, private val background: View, private vararg val tabDescriptors: TabDescriptor) {

    private val colorInterpolator = ArgbEvaluator()

    init {
        viewPager
            .pageScrollEvents()
            .subscribe { event ->
                onPageScrolled(event.position, event.positionOffset)
            }

        // Tab positions are only known after layout
        if (!ViewCompat.isLaidOut(viewPager) || viewPager.isLayoutRequested) {
            viewPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first, so the measurement runs on the first layout change only.
                    view.removeOnLayoutChangeListener(this)

                    for (d in tabDescriptors) {
                        d.width = d.view.width.toFloat()
                        d.x = d.view.x
                        // Runs once per tab; only the final call sees every tab measured.
                        onPageScrolled(viewPager.currentItem, 0f)
                    }
                }
            })
        } else {
            for (d in tabDescriptors) {
                d.width = d.view.width.toFloat()
                d.x = d.view.x
                onPageScrolled(viewPager.currentItem, 0f)
            }
        }
    }

    private fun onPageScrolled(position: Int, offset: Float) {
        // The fractional page position: for example, 1.25 is a quarter of the way from page 1 to
        // page 2.
        val progress = position + offset

        val indicatorStartDescriptor = tabDescriptors[position]
        // On the last page there is no next tab, so start and end are the same and the indicator
        // stays still whatever the offset.
        val indicatorEndDescriptor = tabDescriptors[if (position < tabDescriptors.size - 1) position + 1 else position]

        // For example, a start tab at x 0 and width 100 and an end tab at x 120 and width 80 give
        // x 60 and width 90 at offset 0.5.
        val indicatorX = indicatorStartDescriptor.x + offset * (indicatorEndDescriptor.x - indicatorStartDescriptor.x)
        val indicatorWidth = indicatorStartDescriptor.width + offset * (indicatorEndDescriptor.width - indicatorStartDescriptor.width)

        val background = colorInterpolator.evaluate(offset, indicatorStartDescriptor.background, indicatorEndDescriptor.background) as Int
        this.background.setBackgroundColor(background)

        val indicatorColor = colorInterpolator.evaluate(offset, indicatorStartDescriptor.tintSelected, indicatorEndDescriptor.tintSelected) as Int
        val baseColor = colorInterpolator.evaluate(offset, indicatorStartDescriptor.tintUnselected, indicatorEndDescriptor.tintUnselected) as Int

        tabIndicator.layoutParams = tabIndicator.layoutParams.apply { width = indicatorWidth.roundToInt() }
        tabIndicator.x = indicatorX
        tabIndicator.setBackgroundColor(indicatorColor)

        for (i in tabDescriptors.indices) {
            val descriptor = tabDescriptors[i]
            // t is 1 at the current position and falls linearly to 0 one page away. At progress
            // 1.25, tab 1 gets 0.75, tab 2 gets 0.25, and every other tab gets 0.
            val t = max(0f, 1f - abs(progress - i))

            // The current tab takes the indicator colour, and its neighbours blend toward the
            // unselected base colour.
            val color = colorInterpolator.evaluate(t, baseColor, indicatorColor) as Int

            val view = descriptor.view

            // Only TextView and ImageView tabs are tinted; any other view is left unchanged.
            if (view is TextView) {
                view.setTextColor(color)
            } else if (view is ImageView) {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    data class TabDescriptor(val view: View, @ColorInt val background: Int, @ColorInt val tintSelected: Int, @ColorInt val tintUnselected: Int) {
        /**
         * Copied from the tab view after layout; both values stay 0 until then.
         */
        var width = 0f
        var x = 0f
    }

}
