package com.pelvirix.pelvirix.utilities

import android.app.Activity
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.pelvirix.pelvirix.R

internal class WebUtilitiesLoginClassLinkUserClosure(private val context: Activity,
                                                     private val completionHandler: (authenticated: Boolean, type: String) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(p1: Any?, p2: ParseException?) {

        when (p2 == null) {

            true ->

                when (val response = p1 as? Map<String, Any>) {
                    null -> completionHandler(false, "signin")
                    else -> {

                        when (val authData = response["authData"] as? Map<String, String>) {

                            null -> completionHandler(false, "signin")
                            else -> {

                                val params = mapOf(
                                        "method" to "classlink",
                                        "authData" to authData,
                                        "platform" to "android",
                                        "entity" to context.resources.getString(R.string.url_scheme))

                                AppUtilities.callAPIFunction("loginUserWith", params, context) { p1, p2 ->
                                    when (p2 == null) {
                                        true -> {

                                            when (val response = p1 as? Map<String, Any>) {
                                                null -> completionHandler(false, "signin")
                                                else -> {

                                                    when (val sessionToken = response["sessionToken"] as? String) {
                                                        null -> completionHandler(false, "signin")
                                                        else -> {

                                                            ParseUser.becomeInBackground(sessionToken, object : LogInCallback {
                                                                override fun done(p0: ParseUser?, p1: ParseException?) {

                                                                    if (p0 == null || p1 != null) {
                                                                        completionHandler(false, "signin")
                                                                        return
                                                                    }

                                                                    when (p0.getBoolean("activated") || p0.getBoolean("onboardingComplete")) {

                                                                        true -> WebUtilities.handleLoginActions(context, { returnBool ->

                                                                            completionHandler(returnBool, "signin")

                                                                        })
                                                                        false -> {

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
                                        false -> completionHandler(false, "signin")
                                    }
                                }
                            }
                        }

                    }
                }

            false -> completionHandler(false, "signin")

        }

    }
}
