/*
 * Tests of syncing with the backend server. They check that each category archive is unzipped into
 * akut_pdf/<id> under the app's files dir, that the timestamp and language are stored, that a
 * second sync only asks for categories, that a deleted chart fetches just its subcategory's
 * archive again, and that a failed sync shows a red snackbar whose retry syncs once a server is
 * back. served looks under the directory named by the stubs.data system property for the one
 * entry, inside a subfolder, whose name starts with the id and an underscore.
 */
package dk.peldatec.app

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import dk.peldatec.R
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.stubs.StubBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTestSupport() {

    private fun pdfDir(id: Long) = File(app.filesDir, "akut_pdf/$id")
    /**
     * single throws if no entry, or more than one, matches the id.
     */
    private fun served(id: Long) = File(System.getProperty("stubs.data")).listFiles()!!
        .flatMap { it.listFiles()!!.toList() }.single { it.name.startsWith("${id}_") }

    @Test
    fun syncUnzipsEachArchiveAndASecondSyncDownloadsNothing() {
        assertEquals(AkutBackend.STATE_UPDATE_COMPLETE, sync())

        for (id in listOf(0L, 1L)) {
            // The sorted file names that were served and the ones that were unzipped must match.
            assertEquals(served(id).list()!!.sorted(), pdfDir(id).list()!!.sorted())
        }
        // The stored timestamp must be the newest last-modified time among the served files, in
        // whole seconds.
        val newest = listOf(0L, 1L).flatMap { served(it).listFiles()!!.toList() }.maxOf { it.lastModified() / 1000 }
        val sp = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(newest, sp.getLong("akut_timestamp", 0))
        assertEquals("dk", sp.getString("akut_language", null))
        assertEquals(listOf("Generelt", "Anafylaksi"), AkutBackend.getInstance().getCategories().map { it.name })

        // Cleared so that only the second sync's requests are compared.
        server.requests.clear()
        assertEquals(AkutBackend.STATE_UPDATE_COMPLETE, sync())
        assertEquals(listOf("/api/v2/files/categories?lang=dk"), server.requests)
    }

    @Test
    fun aMissingScaleChartDownloadsItsArchiveAgain() {
        sync()
        // delete returns true only for a file that exists, so this also checks that the first sync
        // wrote it.
        assertTrue(File(pdfDir(1), "34_kg.pdf").delete())
        server.requests.clear()

        assertEquals(AkutBackend.STATE_UPDATE_COMPLETE, sync())

        assertEquals(listOf("/api/v2/files/categories?lang=dk", "/api/v2/files?sub_category_id=1&lang=dk"), server.requests)
        assertTrue(File(pdfDir(1), "34_kg.pdf").exists())
    }

    @Test
    fun failedSyncShowsRedSnackbarWhoseRetrySyncsAgain() {
        server.stop()
        val activity = launchApp()

        val bar = views(activity.window.decorView).first { it is Snackbar.SnackbarLayout }
        assertTrue(texts(bar).contains(activity.getString(R.string.error_text)))
        assertEquals(activity.getColor(R.color.theme_red), (bar.background as ColorDrawable).color)
        assertTrue(texts(activity.view(R.id.main_view_pager)).contains(activity.getString(R.string.pdf_file_not_found)))

        val retry = bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(activity.getColor(R.color.white), retry.currentTextColor)

        // The field is reassigned so that stopBackend stops this new server.
        server = StubBackend.start()
        retry.performClick()
        assertEquals(AkutBackend.STATE_UPDATE_COMPLETE, awaitState())
        assertTrue(pdfDir(0).exists())
    }
}
