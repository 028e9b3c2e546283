/*
 * Handles the reply of the platform-initialize cloud call. Two optional Boolean preference flags
 * are copied into AppDelegate's static fields, and then a local broadcast tells the rest of the
 * app that initialization has finished. An error, or a result that is not a map, does nothing and
 * sends no broadcast.
 */
package com.pelvirix.pelvirix.utilities

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants

internal class WebUtilitiesInitializePlatformClosure(private val context: Context) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (error == null) {

            true ->

                when (val response = result as? Map<String, Any>) {
                    null -> Unit
                    else -> {

                        when (val preferences = response["preferences"] as? Map<String, Any>) {
                            null -> Unit
                            else -> {

                                // A flag that is absent or not a Boolean reads as null and leaves
                                // the current AppDelegate value as it was, so the server can send
                                // only the flags it wants to change.
                                val displaySchemaLoginOption1 = preferences["schema_login_option_1"] as? Boolean
                                val displaySchemaLoginOption2 = preferences["schema_login_option_2"] as? Boolean
                                if (displaySchemaLoginOption1 != null) {

                                    AppDelegate.displayPlatformSchemaOption1 = displaySchemaLoginOption1
                                }

                                if (displaySchemaLoginOption2 != null) {

                                    AppDelegate.displayPlatformSchemaOption2 = displaySchemaLoginOption2
                                }

                            }
                        }

                        // This is sent whenever the response is a map, even when "preferences" is
                        // missing. The flag writes above happen first, so any receiver sees the
                        // updated values.
                        val updatePlatformIntent = Intent(Constants.updatePlatformPostInitializeNotification)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(updatePlatformIntent)

                    }
                }

            // Failure is silent: no flags change and no broadcast is sent.
            false -> Unit

        }

    }
}
