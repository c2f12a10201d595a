/*
 * Tests of the PDF screen and of the PDF pages inside the main pager. They cover opening a chart
 * from the wheel's OK button, the two side pages, the not-found view, keeping the current page
 * across recreation, sharing through a content URI, a single snackbar after failed syncs, and
 * pinch zoom, dragging and the snap-back of zoom. awaitPages finds the RecyclerView directly
 * inside a PDFView and loops the main looper until its first page has a drawable, because pages
 * appear only after the looper has run and time has passed. gesture builds multi-pointer
 * MotionEvents by hand, so that PDFView's touch handling can be driven in the test.
 */
package dk.peldatec.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import dk.peldatec.R
import dk.peldatec.app.activity.PDFActivity
import dk.peldatec.app.fragment.MainFragment
import dk.peldatec.app.fragment.PDFFragment
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.app.widget.PDFView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfScreenTest : AppTestSupport() {

    /** Waits until the PDF under the view has its pages in the list, the first drawn; their count. */
    private fun awaitPages(view: View): Int {
        // Only a RecyclerView whose parent is a PDFView counts, so other lists on the screen are
        // skipped. first throws if there is none.
        val list = views(view).first { it is RecyclerView && it.parent is PDFView } as RecyclerView
        idleUntil { list.childCount > 0 && (list.getChildAt(0) as ImageView).drawable != null }
        return list.adapter!!.itemCount
    }

    @Test
    fun okButtonOpensTheChosenStepsChartWithTitleOptionsAndToolbarInfo() {
        // Stores step 10 with a persist time of now before the launch, so that the OK button opens
        // step 10's chart. commit writes synchronously, so the values are in place before
        // launchApp.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt(MainFragment.SP_SCALE_STEP, 10)
            .putLong(MainFragment.SP_PERSIST_TIME, System.currentTimeMillis())
            .commit()
        val main = launchApp()
        main.view<View>(R.id.main_wheel_ok).performClick()
        idle()

        val pdf = follow<PDFActivity>(main)
        // Checks that the backend maps step 10 to this file, then that the intent carries it with
        // subcategory 0.
        assertEquals("2_aar_13_kg.pdf", AkutBackend.getInstance().getScaleValue(10).file)
        assertEquals("2_aar_13_kg.pdf", pdf.intent.getStringExtra(PDFActivity.ARG_PDF_FILE))
        assertEquals(0L, pdf.intent.getLongExtra(PDFActivity.ARG_SUBCATEGORY, -1))
        assertEquals(1, awaitPages(pdf.window.decorView))
        assertTrue(pdf.view<View>(R.id.toolbar_title_options).isShown)
        assertFalse(pdf.view<View>(R.id.toolbar_share).isShown)

        val info = pdf.view<View>(R.id.pdf_toolbar_info)
        assertTrue(info.isShown)
        info.performClick()
        idle()
        assertFalse(info.isShown)
        // Tapping the info stores true under SP_PDF_TOOLBAR_INFO, so it stays hidden afterwards.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PDFFragment.SP_PDF_TOOLBAR_INFO, false))
    }

    @Test
    fun sidePagesShowTheResuscitationCharts() {
        val main = launchApp()
        // The main activity's PDFFragments, expected with these two files in this order and three
        // pages each.
        val fragments = (main as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<PDFFragment>()
        assertEquals(listOf("genoplivning_nyfoedt.pdf", "genoplivning_boern.pdf"),
            fragments.map { it.requireArguments().getString(PDFFragment.ARG_PDF_FILE) })
        fragments.forEach { assertEquals(3, awaitPages(it.requireView())) }
    }

    @Test
    fun missingFileShowsNotFoundAndCurrentPageIsKeptAcrossRecreation() {
        sync()
        val missing = openPdf("findes_ikke.pdf")
        assertTrue(missing.view<View>(R.id.pdf_file_not_found).isShown)
        assertFalse(missing.view<View>(R.id.pdf_view).isShown)
        // Writes a file that is not a PDF next to a synced chart, to check that a file that can't
        // be read also shows not-found.
        File(AkutBackend.getInstance().getPdf("34_kg.pdf", 0)!!.parentFile, "ugyldig.pdf").writeText("ikke en pdf")
        assertTrue(openPdf("ugyldig.pdf").view<View>(R.id.pdf_file_not_found).isShown)

        // Reuses the intent with another file and builds its own controller so that it can be
        // recreated. The controller is added to controllers so that it is closed after the test.
        val controller = Robolectric.buildActivity(PDFActivity::class.java, missing.intent.putExtra(PDFActivity.ARG_PDF_FILE, "genoplivning_boern.pdf")).setup()
            .also { controllers.add(it) }
        awaitPages(controller.get().window.decorView)
        controller.get().view<PDFView>(R.id.pdf_view).scrollToPage(2)
        idle()
        assertEquals(2, controller.get().view<PDFView>(R.id.pdf_view).currentPage())

        // The toolbar info is tapped away and the screen turned before its fade ends.
        controller.get().view<View>(R.id.pdf_toolbar_info).performClick()
        // recreate saves and restores instance state while the fade is still running, and page 2
        // has to survive it.
        controller.recreate()
        awaitPages(controller.get().window.decorView)
        assertEquals(2, controller.get().view<PDFView>(R.id.pdf_view).currentPage())
    }

    @Test
    fun shareIsOfferedOnlyForAnExistingFileWhereAllowedAndSendsAContentUri() {
        sync()
        assertFalse(openPdf("34_kg.pdf", showShare = false).view<View>(R.id.toolbar_share).isShown)
        // Share is hidden when showShare is false, and also for subcategory 7, where the file is
        // not present.
        assertFalse(openPdf("34_kg.pdf", subcategory = 7).view<View>(R.id.toolbar_share).isShown)

        val pdf = openPdf("34_kg.pdf", subcategory = 1)
        pdf.view<View>(R.id.toolbar_share).performClick()
        idle()

        val chooser = shadowOf(pdf).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(pdf.getString(R.string.share_file_provider), uri.authority)
        // The path ends with the subcategory id and the file name, the same layout as
        // akut_pdf/<id>/ in the files dir.
        assertTrue(uri.path!!.endsWith("/1/34_kg.pdf"))
        assertEquals("application/pdf", send.type)
        // The provider has to serve the stream, not only build the URI.
        assertNotNull(pdf.contentResolver.openInputStream(uri))
    }

    @Test
    fun failedSyncShowsOneSnackbarOnThePdfScreenUntilRetry() {
        // With the server stopped, the sync that opening the screen leads to fails. A second
        // update fails too, yet the screen must still show just one snackbar.
        server.stop()
        val pdf = openPdf("34_kg.pdf")
        awaitState()
        AkutBackend.getInstance().updateIfNecessary()
        awaitState()

        val bars = views(pdf.window.decorView).filter { it is Snackbar.SnackbarLayout }.toList()
        assertEquals(1, bars.size)
        assertTrue(texts(pdf.view(R.id.pdf_fragment_container)).contains(pdf.getString(R.string.pdf_file_not_found)))
    }

    /** Sends a gesture of one or two fingers: each step gives the x of every finger, at y 200. */
    private fun gesture(view: View, vararg steps: FloatArray) {
        // Each event's y is 200 less 50 per step index. steps.indexOf compares arrays by
        // reference, so the copyOf arrays for down and up are not found, giving index -1 and y
        // 250.
        fun event(action: Int, xs: FloatArray) = MotionEvent.obtain(0, 0, action, xs.size,
            Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 200f - 50f * steps.indexOf(xs) } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        val first = steps.first()
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, first.copyOf(1)))
        // The second finger goes down as pointer index 1, which is shifted into the action's
        // pointer-index bits.
        if (first.size > 1) view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), first))
        steps.drop(1).forEach { view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, it)) }
        // The second finger is lifted first, at the last step's positions, then the first finger
        // with ACTION_UP.
        if (first.size > 1) view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps.last()))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, steps.last().copyOf(1)))
    }

    @Test
    fun pinchZoomsDragPansWithinThePageAndZoomingOutSnapsBack() {
        sync()
        val pdf = openPdf("genoplivning_boern.pdf")
        val view = pdf.view<PDFView>(R.id.pdf_view)
        val list = views(view).first { it is RecyclerView } as RecyclerView
        // The pinch starts as soon as the first page is laid out, while its first render still runs.
        idleUntil(pause = 0) { list.childCount > 0 }

        // The fingers spread from 100 px apart to 500 px apart, five times the distance, so the
        // list's scale should pass 2.
        gesture(view, floatArrayOf(100f, 200f), floatArrayOf(75f, 225f), floatArrayOf(50f, 250f), floatArrayOf(0f, 300f), floatArrayOf(-50f, 350f), floatArrayOf(-100f, 400f))
        assertTrue(list.scaleX > 2f)
        val page = list.layoutManager!!.findViewByPosition(view.currentPage()) as ImageView
        // Waits until the page has been rendered again with a bitmap twice the view's width.
        idleUntil { (page.drawable as? BitmapDrawable)?.bitmap?.width == 2 * page.width }

        // A 50 px drag to the left pans the zoomed list left. The 1900 px drag to the right is
        // stopped at the page's edge, at translation 0.
        gesture(view, floatArrayOf(150f), floatArrayOf(120f), floatArrayOf(100f))
        assertTrue(list.translationX < 0f)
        gesture(view, floatArrayOf(100f), floatArrayOf(2000f))
        assertEquals(0f, list.translationX)

        // Pinching in from 1000 px to 200 px apart takes the scale below 1. After the looper runs,
        // it is back at 1.
        gesture(view, floatArrayOf(-350f, 650f), floatArrayOf(-150f, 450f), floatArrayOf(-50f, 350f), floatArrayOf(50f, 250f))
        assertTrue(list.scaleX < 1f)
        idle()
        assertEquals(1f, list.scaleX)
    }
}
