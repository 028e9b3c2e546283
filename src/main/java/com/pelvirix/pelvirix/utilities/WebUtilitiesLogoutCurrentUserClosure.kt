package com.pelvirix.pelvirix.utilities

import com.parse.LogOutCallback
import com.parse.ParseException
import com.parse.ParseUser

internal class WebUtilitiesLogoutCurrentUserClosure(private val completionHandler: (success: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(p1: Any?, p2: ParseException?) {

        ParseUser.logOutInBackground(object : LogOutCallback {

            override fun done(p0: ParseException?) {

                AppUtilities.performLogoutActions(false)

                if (p2 == null && p0 == null) {

                    completionHandler(true)

                } else {

                    completionHandler(false)
                }

            }

        })
    }

}
