/*
 * Passes the server's boolean reply and its error to the caller; a null response counts as false,
 * and the error is forwarded unchanged.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesBeginPasswordResetWithEmailClosure(private val completionHandler: (Boolean, ParseException?) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(response: Any?, error: ParseException?) {
        val success = response as Boolean? ?: false
        completionHandler(success, error)
    }
}
