/*
 * Robolectric tests of the main screen, launched through AppTestSupport. One test checks that the
 * three-page pager opens on its middle page and that the toolbar's colours, tab indicator and
 * status bar flag change when the infant icon switches to the first page. Others check that the
 * info screen opens only on the first launch, that dragging the wheel picks a step whose weight
 * and age are shown and restored on the next launch, and that the toolbar info stays hidden once
 * tapped. A second launchApp within a test sees what the first one stored, and these tests rely on
 * that to check persistence.
 */
package dk.peldatec.app

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import dk.peldatec.R
import dk.peldatec.app.activity.InfoActivity
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.app.widget.Wheel
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestSupport() {

    @Test
    fun launchShowsPagerOnMainPageAndTabsFollowPageChanges() {
        val activity = launchApp()
        val pager = activity.view<ViewPager>(R.id.main_view_pager)
        val background = activity.view<View>(R.id.main_toolbar_background)
        val indicator = activity.view<View>(R.id.main_view_pager_tab_indicator)
        val infant = activity.view<ImageView>(R.id.main_toolbar_infant)
        val title = activity.view<TextView>(R.id.main_toolbar_title)
        val red = ContextCompat.getColor(activity, R.color.theme_red)
        val white = ContextCompat.getColor(activity, R.color.white)
        val black = ContextCompat.getColor(activity, R.color.black)

        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // On the middle page the toolbar is red, the title and icon are white and the indicator
        // sits under the title.
        assertEquals(red, (background.background as ColorDrawable).color)
        assertEquals(title.x, indicator.x)
        assertEquals(title.width, indicator.layoutParams.width)
        assertEquals(white, title.currentTextColor)
        assertEquals(PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN), infant.colorFilter)
        val content = activity.view<View>(android.R.id.content)
        // The light status bar flag is cleared over the red toolbar here, and is expected to be
        // set once the toolbar turns white.
        assertEquals(0, content.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        infant.performClick()
        // Robolectric draws no frames, so the pager's smooth scroll is stepped here.
        repeat(40) {
            idle(16)
            pager.computeScroll()
        }

        assertEquals(0, pager.currentItem)
        assertEquals(white, (background.background as ColorDrawable).color)
        assertEquals(infant.x, indicator.x)
        assertEquals(PorterDuffColorFilter(red, PorterDuff.Mode.SRC_IN), infant.colorFilter)
        assertEquals(black, title.currentTextColor)
        assertNotEquals(0, content.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    @Test
    fun infoScreenOpensOnFirstLaunchOnly() {
        val first = launchApp()
        // The first launch starts InfoActivity, while a second launch in the same test starts
        // nothing.
        assertEquals(InfoActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        val second = launchApp()
        assertNull(shadowOf(second).nextStartedActivity)
    }

    /** Drags a finger round the wheel's centre, clockwise by the given degrees in 10° moves. */
    private fun turn(wheel: Wheel, degrees: Int) {
        // Touch points lie on a circle a third of the view's width from the centre, so they stay
        // inside the wheel. Angle 0 is to the right, and a growing angle moves downward on screen,
        // so the drag is clockwise, the direction in which Wheel's angle grows.
        val radius = wheel.width / 3f
        fun event(action: Int, angle: Int) = MotionEvent.obtain(0, 0, action,
            wheel.width / 2f + radius * cos(Math.toRadians(angle.toDouble())).toFloat(),
            wheel.height / 2f + radius * sin(Math.toRadians(angle.toDouble())).toFloat(), 0)
        wheel.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0))
        // For 120 degrees this sends twelve moves of 10°, each far inside the half-turn wrap that
        // Wheel corrects. A turn below 10 degrees sends no move.
        for (angle in 10..degrees step 10) wheel.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, angle))
        wheel.dispatchTouchEvent(event(MotionEvent.ACTION_UP, degrees))
        idle()
    }

    @Test
    fun turningTheWheelPicksAStepThatIsKeptForTheNextLaunch() {
        val main = launchApp()
        assertTrue(main.view<View>(R.id.main_wheel_onboarding).isShown)
        assertFalse(main.view<View>(R.id.main_wheel_ok).isShown)

        turn(main.view(R.id.main_wheel), 120)

        val step = main.view<Wheel>(R.id.main_wheel).discreetStep
        assertTrue(step > 0)
        // The expected texts come from the backend's scale value for whichever step was reached,
        // so the test does not fix a weight.
        val value = AkutBackend.getInstance().getScaleValue(step)
        assertEquals("${value.weight} kg", main.view<TextView>(R.id.main_top_weight).text)
        assertEquals(value.age, main.view<TextView>(R.id.main_top_age).text)
        assertTrue(main.view<View>(R.id.main_wheel_ok).isShown)
        assertFalse(main.view<View>(R.id.main_wheel_onboarding).isShown)
        assertFalse(main.view<View>(R.id.main_toolbar_info).isShown)

        // The relaunch has to restore the same step, its weight and the OK button.
        val again = launchApp()
        assertEquals(step, again.view<Wheel>(R.id.main_wheel).discreetStep)
        assertEquals("${value.weight} kg", again.view<TextView>(R.id.main_top_weight).text)
        assertTrue(again.view<View>(R.id.main_wheel_ok).isShown)
    }

    @Test
    fun toolbarInfoShowsUntilTappedAndNotOnTheNextLaunch() {
        val main = launchApp()
        val info = main.view<View>(R.id.main_toolbar_info)
        assertTrue(info.isShown)
        // One tap hides the info, and the next launch keeps it hidden.
        info.performClick()
        idle()
        assertFalse(info.isShown)
        assertFalse(launchApp().view<View>(R.id.main_toolbar_info).isShown)
    }
}
