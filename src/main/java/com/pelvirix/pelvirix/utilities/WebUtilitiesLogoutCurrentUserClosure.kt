/*
 * Finishes a logout. The local Parse session is always ended and AppUtilities.performLogoutActions
 * always runs, even when the preceding cloud call failed. Success is reported only when neither
 * step had an error.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.LogOutCallback
import com.parse.ParseException
import com.parse.ParseUser

internal class WebUtilitiesLogoutCurrentUserClosure(private val completionHandler: (success: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        // The local logout starts without checking the cloud call's error, so the device is signed
        // out even when the server step failed.
        ParseUser.logOutInBackground(object : LogOutCallback {

            override fun done(logOutError: ParseException?) {

                AppUtilities.performLogoutActions(false)

                // Both errors must be null: the cloud call's error captured from invoke, and the
                // local logout's own error.
                if (error == null && logOutError == null) {

                    completionHandler(true)

                } else {

                    completionHandler(false)
                }

            }

        })
    }

}
