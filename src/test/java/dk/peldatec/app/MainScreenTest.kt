package dk.peldatec.app

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import dk.peldatec.R
import dk.peldatec.app.activity.InfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
        assertEquals(red, (background.background as ColorDrawable).color)
        assertEquals(title.x, indicator.x)
        assertEquals(title.width, indicator.layoutParams.width)
        assertEquals(white, title.currentTextColor)
        assertEquals(PorterDuffColorFilter(white, PorterDuff.Mode.SRC_IN), infant.colorFilter)
        val content = activity.view<View>(android.R.id.content)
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
        assertEquals(InfoActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        val second = launchApp()
        assertNull(shadowOf(second).nextStartedActivity)
    }
}
