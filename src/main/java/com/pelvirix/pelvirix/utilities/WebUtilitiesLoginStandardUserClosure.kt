/*
 * Handles the reply of a standard login cloud call. The returned sessionToken is adopted through
 * ParseUser.becomeInBackground. When handleActions is set, WebUtilities.handleLoginActions then
 * decides the result. Otherwise adopting the session alone counts as success. An error, a non-map
 * result, a missing token or a failed adoption all report false.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser

/**
 * handleActions lets a caller log in without running the post-login actions, for example to
 * refresh a session.
 */
internal class WebUtilitiesLoginStandardUserClosure(private val handleActions: Boolean,
                                                    private val context: Activity,
                                                    private val completionHandler: (authenticated: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (error == null) {

            true ->

                when (val response = result as? Map<String, Any>) {
                    null -> completionHandler(false)
                    else -> {

                        // A token that is missing or not a String reads as null and takes the
                        // false branch.
                        val sessionToken = response["sessionToken"] as? String
                        when (sessionToken != null) {
                            true -> {

                                // The completion handler is called only from inside this callback,
                                // after the adoption finishes, never synchronously from invoke.
                                ParseUser.becomeInBackground(sessionToken, object : LogInCallback {
                                    override fun done(user: ParseUser?, e: ParseException?) {

                                        if (user == null || e != null) {
                                            completionHandler(false)
                                            return
                                        }

                                        when (handleActions) {
                                            // The handler gets exactly the Boolean that
                                            // handleLoginActions returns, so a failure there turns
                                            // an adopted session into false.
                                            true -> WebUtilities.handleLoginActions(context, { returnBool -> completionHandler(returnBool) })
                                            false -> completionHandler(true)
                                        }

                                    }
                                })

                            }
                            false -> completionHandler(false)
                        }

                    }
                }
            false -> completionHandler(false)

        }

    }
}
