/*
 * Runs the second stage of a ClassLink login. The first cloud result must carry an authData map,
 * which is forwarded to the "loginUserWith" cloud function with the method, the platform and this
 * app's URL scheme. The sessionToken from that reply is then adopted as the current Parse user.
 * The user's flags decide the outcome: a finished user goes through
 * WebUtilities.handleLoginActions and reports its result with type "signin". Any other user has
 * onboarding reset and is reported authenticated with type "signup". Every failure along the chain
 * reports (false, "signin").
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.pelvirix.pelvirix.R

internal class WebUtilitiesLoginClassLinkUserClosure(private val context: Activity,
                                                     private val completionHandler: (authenticated: Boolean, type: String) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (error == null) {

            true ->

                when (val response = result as? Map<String, Any>) {
                    null -> completionHandler(false, "signin")
                    else -> {

                        // Only the Map type is checked here, because generic arguments are erased,
                        // so the authData values are passed on to the server as received.
                        when (val authData = response["authData"] as? Map<String, String>) {

                            null -> completionHandler(false, "signin")
                            else -> {

                                // The "entity" value comes from the app's url_scheme string
                                // resource, so each build flavour with a different scheme
                                // identifies itself differently to the server.
                                val params = mapOf(
                                        "method" to "classlink",
                                        "authData" to authData,
                                        "platform" to "android",
                                        "entity" to context.resources.getString(R.string.url_scheme))

                                AppUtilities.callAPIFunction("loginUserWith", params, context) { loginResult, loginError ->
                                    when (loginError == null) {
                                        true -> {

                                            // This response shadows the outer one and holds the
                                            // loginUserWith reply, not the first cloud result.
                                            when (val response = loginResult as? Map<String, Any>) {
                                                null -> completionHandler(false, "signin")
                                                else -> {

                                                    when (val sessionToken = response["sessionToken"] as? String) {
                                                        null -> completionHandler(false, "signin")
                                                        else -> {

                                                            // Adopting the token makes it the current Parse user
                                                            // before either branch below runs, so
                                                            // handleLoginActions and handleResetOnboarding both
                                                            // act on this user.
                                                            ParseUser.becomeInBackground(sessionToken, object : LogInCallback {
                                                                override fun done(user: ParseUser?, e: ParseException?) {

                                                                    if (user == null || e != null) {
                                                                        completionHandler(false, "signin")
                                                                        return
                                                                    }

                                                                    // Either flag being true counts as finished, and
                                                                    // Parse's getBoolean reads a missing key as false.
                                                                    // For example, activated=false with
                                                                    // onboardingComplete=true takes the sign-in path.
                                                                    when (user.getBoolean("activated") || user.getBoolean("onboardingComplete")) {

                                                                        true -> WebUtilities.handleLoginActions(context, { returnBool ->

                                                                            completionHandler(returnBool, "signin")

                                                                        })
                                                                        false -> {

                                                                            // The reset runs before the handler, so the caller
                                                                            // sees the already reset state. The result is true
                                                                            // because the session itself was adopted.
                                                                            WebUtilities.handleResetOnboarding(context)
                                                                            completionHandler(true, "signup")

                                                                        }
                                                                    }

                                                                }
                                                            })

                                                        }
                                                    }

                                                }
                                            }

                                        }
                                        // A failed loginUserWith call is reported the same way as
                                        // a failed first stage.
                                        false -> completionHandler(false, "signin")
                                    }
                                }
                            }
                        }

                    }
                }

            // An error from the first cloud call stops the chain before loginUserWith is called.
            false -> completionHandler(false, "signin")

        }

    }
}
