/*
 * Reports success as a plain boolean that is true only when no error came back; the response body
 * is ignored.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesEndDemoWithParametersClosure(private val completionHandler: (Boolean) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(response: Any?, error: ParseException?) {
        completionHandler(error == null)
    }
}
