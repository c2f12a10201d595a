/*
 * Stand-in for anko-commons (org.jetbrains.anko), which no registry here serves: only the members
 * that AkutBackend and PDFView call. doAsync runs its block off the main thread, uiThread runs
 * its block on the main thread.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface AnkoLogger

class AnkoAsyncContext<T>(val receiver: T)

private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> =
    executor.submit<Unit> { AnkoAsyncContext(this).task() }

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
