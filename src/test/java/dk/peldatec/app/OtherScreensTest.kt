/*
 * Tests of the category, info and PDF screens. Each screen is opened from a host activity through
 * fromAnotherScreen and then followed through the intents it starts. resolves registers an outside
 * activity with Robolectric's package manager for one intent, so that links to the web and to mail
 * have somewhere to go. Until then the info screen starts nothing, which the web check tests
 * first. Tests that need categories or chart files sync first.
 */
package dk.peldatec.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.peldatec.R
import dk.peldatec.app.activity.CategoryActivity
import dk.peldatec.app.activity.InfoActivity
import dk.peldatec.app.activity.PDFActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest : AppTestSupport() {

    private fun openInfo(): InfoActivity = fromAnotherScreen { InfoActivity.show(it) }

    private fun resolves(intent: Intent) {
        shadowOf(app.packageManager)
            .addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" }
            })
    }

    @Test
    fun titleOptionsListLaterCategoriesAndOpenTheSameFileFromTheTappedSubcategory() {
        // Syncs first so that the categories and the chart file exist.
        sync()
        val pdf = openPdf("34_kg.pdf", showShare = false, showCategories = true)
        pdf.view<View>(R.id.toolbar_title_options).performClick()
        idle()
        val categories = follow<CategoryActivity>(pdf)

        val list = categories.view<RecyclerView>(R.id.category_recyclerview)
        // texts returns the shown TextViews below the list in layout order, so this fixes both the
        // content and the order of the rows.
        assertEquals(listOf("A", "Anafylaksi", "Adrenalin"), texts(list))
        // Tapping row 1's sub entry should reopen the same file with subcategory 1 and that
        // entry's name as the title.
        list.getChildAt(1).findViewById<View>(R.id.row_category_sub).performClick()
        idle()

        val chart = follow<PDFActivity>(categories)
        assertEquals("34_kg.pdf", chart.intent.getStringExtra(PDFActivity.ARG_PDF_FILE))
        assertEquals(1L, chart.intent.getLongExtra(PDFActivity.ARG_SUBCATEGORY, -1))
        assertEquals("Adrenalin", chart.view<TextView>(R.id.toolbar_title).text)
        // Opened this way, share is shown and the toolbar info is not.
        assertTrue(chart.view<View>(R.id.toolbar_share).isShown)
        assertFalse(chart.view<View>(R.id.pdf_toolbar_info).isShown)
    }

    @Test
    fun infoScreenOpensTheGuideTheWebAndAnEmailComposer() {
        val info = openInfo()
        info.view<View>(R.id.info_button_show_guide).performClick()
        idle()
        val guide = follow<PDFActivity>(info)
        assertEquals("terms_android.pdf", guide.intent.getStringExtra(PDFActivity.ARG_PDF_FILE))
        assertFalse(guide.view<View>(R.id.toolbar_share).isShown)
        assertFalse(guide.view<View>(R.id.toolbar_title_options).isShown)

        val web = info.view<View>(R.id.info_button_web)
        web.performClick()
        idle()
        // No app resolves the link yet, so the tap must start nothing.
        assertNull(shadowOf(info).nextStartedActivity)
        val site = Intent(Intent.ACTION_VIEW, Uri.parse(info.getString(R.string.info_url_parat)))
        resolves(site)
        web.performClick()
        idle()
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(site.filterEquals(shadowOf(info).nextStartedActivity))

        val terms = info.view<TextView>(R.id.info_terms)
        // The terms text is shown as HTML rather than as raw tags, with exactly one clickable span
        // that ends right after the mail address.
        assertFalse(terms.text.contains("<a"))
        val link = (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).single()
        assertEquals(terms.text.indexOf("info@parat.dk") + "info@parat.dk".length, (terms.text as Spanned).getSpanEnd(link))
        resolves(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        // Calls the span as a tap on it would. An app that resolves mail was registered just
        // before, so the composer intent is started.
        link.onClick(terms)
        val mail = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("info@parat.dk"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(info.getString(R.string.feedback_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun backClosesTheInfoCategoryAndPdfScreens() {
        sync()
        val pdf = openPdf("34_kg.pdf", showCategories = true)
        pdf.view<View>(R.id.toolbar_title_options).performClick()
        idle()
        // openInfo and follow both run while the list is built, before any back button is tapped.
        // Each screen's back button must then finish that screen.
        for (screen in listOf(openInfo(), follow<CategoryActivity>(pdf), pdf)) {
            screen.view<View>(R.id.toolbar_back).performClick()
            idle()
            assertTrue(screen.isFinishing)
        }
    }
}
