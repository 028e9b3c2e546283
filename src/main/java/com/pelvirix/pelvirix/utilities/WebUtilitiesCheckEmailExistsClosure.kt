/*
 * Reports whether an email exists; a null result counts as false, and any server error is passed
 * along next to it.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesCheckEmailExistsClosure(private val completionHandler: (Boolean, ParseException?) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val exists = result as Boolean? ?: false
        completionHandler(exists, error)
    }
}
