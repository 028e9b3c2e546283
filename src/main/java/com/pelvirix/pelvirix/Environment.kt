package com.pelvirix.pelvirix

import android.content.Context

// Server addresses. Every URL derives from the string resource `server_url`.
object Environment {

    enum class EnvironmentIdentifier {
        PRODUCTION
    }

    /**
     * Trailing slashes are dropped so each path below joins with exactly one '/'. A server_url
     * ending in '/' still yields ".../parse".
     */
    private fun serverRoot(context: Context = AppDelegate.instance): String {
        return context.getString(R.string.server_url).trimEnd('/')
    }

    // Parse REST API and cloud functions ({SERVER_URL}/functions/{name})
    fun SERVER_URL(): String {
        return serverRoot() + "/parse"
    }

    // Parse application id (header X-Parse-Application-Id)
    fun APP_ID(): String? {
        return "pelvirix"
    }

    // Plain HTTP API (profile image upload, media)
    fun BASE_API_URL(): String {
        return serverRoot() + "/api"
    }

    // ClassLink sign-in
    fun CLASSLINK_REQUEST_URL(): String {
        return serverRoot() + "/classlink/oauth2/v2/auth"
    }

    /**
     * Uses the given context rather than AppDelegate.instance.
     */
    fun CLASSLINK_CALLBACK_URL(context: Context): String {
        return serverRoot(context) + "/classlink/callback"
    }

    fun CLASSLINK_ID(): String {
        return "pelvirix-android"
    }
}
