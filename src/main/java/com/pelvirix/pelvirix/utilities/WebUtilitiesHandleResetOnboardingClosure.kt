/*
 * Logs the current user out as soon as the server replies, whatever the reply or error was, and
 * discards the logout result.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.ParseException

internal class WebUtilitiesHandleResetOnboardingClosure(private val context: Activity) : (Any?, ParseException?) -> Unit {
    override fun invoke(response: Any?, error: ParseException?) {
        WebUtilities.logoutCurrentUser(context) { }
    }
}
