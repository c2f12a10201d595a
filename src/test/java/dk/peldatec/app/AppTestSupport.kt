package dk.peldatec.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dk.peldatec.app.activity.PDFActivity
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.stubs.StubBackend
import io.reactivex.disposables.Disposable
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the stand-in backend for each test and launches screens as the app does: the launcher
 * through the manifest, other screens from the intents that the app starts.
 */
abstract class AppTestSupport {
    lateinit var server: StubBackend
    val states: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())
    /** Each screen's controller, so that every screen a test starts is closed after it. */
    val controllers = mutableListOf<ActivityController<*>>()
    private lateinit var subscription: Disposable
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        server = StubBackend.start()
        subscription = AkutBackend.statePublisher.subscribe { states.add(it) }
    }

    @After
    fun stopBackend() {
        // A sync that a screen started runs on against the server, so that none is left half done.
        val updating = AkutBackend::class.java.getDeclaredField("isUpdating").apply { isAccessible = true }
        idleUntil { !updating.getBoolean(AkutBackend.getInstance()) }
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        subscription.dispose()
        server.stop()
    }

    /** Launches the app as its launcher icon does, and waits for the end of the sync it starts. */
    fun launchApp(): Activity {
        return launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .also { awaitState() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        idle()
        return controller.get()
    }

    /** The intent that the activity started last, launched as the app would. */
    fun <T : Activity> follow(from: Activity): T = launch(shadowOf(from).nextStartedActivity!!)

    fun idle(millis: Long = 600) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    }

    /** Launches the screen that show starts from another screen. */
    fun <T : Activity> fromAnotherScreen(show: (Activity) -> Unit): T {
        val host = Robolectric.setupActivity(Activity::class.java)
        show(host)
        return follow(host)
    }

    /** Opens the PDF screen as PDFActivity.show starts it from another screen. */
    fun openPdf(file: String, showShare: Boolean = true, subcategory: Long = 0L, showCategories: Boolean = false): PDFActivity =
        fromAnotherScreen { PDFActivity.show(it, "Titel", file, showShare, subcategory, showCategories) }

    /** Runs the main looper until the condition holds, for up to 20 s, pausing between checks. */
    fun idleUntil(pause: Long = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out: states=$states items=${AkutBackend.itemsToDownload} req=${server.requests}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(pause)
        }
        idle()
    }

    /** Syncs with the stand-in server and waits for its end state. */
    fun sync(): Int {
        AkutBackend.getInstance().updateIfNecessary()
        return awaitState()
    }

    /** Waits for the next state that the backend publishes. */
    fun awaitState(): Int {
        idleUntil { states.isNotEmpty() }
        return states.removeAt(0)
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /** The view and all views below it. */
    fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** The texts that are shown in and below the view. */
    fun texts(view: View): List<String> =
        views(view).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }.toList()
}
