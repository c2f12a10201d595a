/*
 * Runs the app once from start to finish under Robolectric, with native graphics on a 360x640 dp
 * xhdpi screen. It starts the backend server, launches the activity named by the manifest's launch
 * intent, and waits for the first state that the backend publishes. It then prints the states, the
 * requests served, the shown texts and any activity started, and saves the window as a PNG. The
 * finally block stops the server whether or not the run fails.
 */
package dk.peldatec

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dk.peldatec.app.service.AkutBackend
import dk.peldatec.stubs.StubBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the stand-in backend of stubs/ on 127.0.0.1 and launches the app in
 * Robolectric, its host here, as its manifest says: AkutApplication, then the launcher activity.
 * Once the sync has finished it prints what the main screen shows and writes
 * target/main-screen.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = StubBackend.start()
        try {
            val states = mutableListOf<Int>()
            // states is locked on itself, because the publisher can add a state while the loop
            // below reads it.
            AkutBackend.statePublisher.subscribe { synchronized(states) { states.add(it) } }

            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(activityClass, launch).setup()

            val deadline = System.currentTimeMillis() + 60_000
            // Unlike the tests, a timeout after 60 s does not fail the run. It goes on and prints
            // whatever it has.
            while (synchronized(states) { states.isEmpty() } && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // Two more seconds of looper time let the screen settle on what the state caused.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))

            val activity = controller.get()
            println("Backend state: $states (2 = synced, 3 = failed); requests served: ${server.requests}")
            println("${activity.javaClass.simpleName} shows:")
            printTexts(activity.window.decorView)
            shadowOf(activity).nextStartedActivity?.let { println("It opened: ${it.component?.className}") }

            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            // Draws the decor view into an ARGB bitmap of its own size. The NATIVE graphics mode
            // makes this produce real pixels.
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory of the run.
            val png = File("target/main-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        // A view that is not shown is skipped together with everything below it.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            // Each text is labelled with its view's resource entry name, using text1 for a view
            // that has no id.
            println("  ${view.resources.getResourceEntryName(view.id.takeIf { it != View.NO_ID } ?: android.R.id.text1)}: ${view.text}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
