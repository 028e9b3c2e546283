// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not available here.
// Only what the app calls; nothing is collected or sent.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    /**
     * The flag is ignored here; the SDK turns collection on or off with it.
     */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) = Unit

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
