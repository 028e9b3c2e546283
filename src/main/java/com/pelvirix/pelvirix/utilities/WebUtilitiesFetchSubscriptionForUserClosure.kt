/*
 * Passes on the subscription map only when a result arrived with no error; an error, a null result
 * or a non-map result all give null.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesFetchSubscriptionForUserClosure(private val completionHandler: (Map<*, *>?) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        if (result != null && error == null) {
            completionHandler(result as? Map<*, *>)
        } else {
            completionHandler(null)
        }
    }
}
