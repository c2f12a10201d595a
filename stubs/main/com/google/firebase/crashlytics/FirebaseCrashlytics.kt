/*
 * Stand-in for Firebase Crashlytics, a crash-report service that no registry here serves: the
 * messages that PDFFragment logs go to Timber instead of a server.
 */
package com.google.firebase.crashlytics

import timber.log.Timber

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Timber.tag("Crashlytics").i(message)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
