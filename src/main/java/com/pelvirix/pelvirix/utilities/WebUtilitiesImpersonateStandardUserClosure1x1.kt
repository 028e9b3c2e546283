/*
 * Finishes a Parse login by running the app's post-login steps on success and reporting their
 * result to the caller. On any login error it reports false and skips those steps.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser

internal class WebUtilitiesImpersonateStandardUserClosure1x1(private val context: Activity,
                                                             private val completionHandler: (Boolean) -> Unit) : LogInCallback {
    override fun done(user: ParseUser?, error: ParseException?) {
        if (error == null) {
            // The ParseUser passed to done is not used; the post-login steps work from the context
            // alone.
            WebUtilities.handleLoginActions(context) { success ->
                completionHandler(success)
            }
        } else {
            completionHandler(false)
        }
    }
}
