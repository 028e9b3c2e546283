/*
 * Hands the checkout result to the caller as a map, or null when it is not one.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesCheckoutCartClosure(private val completionHandler: (Map<*, *>?) -> Unit) : (Any?, ParseException?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?, error: ParseException?) {
        // A null or non-map result fails this safe cast, and the error argument is never checked.
        val data = result as? Map<String, Any>
        if (data != null) {
            completionHandler(data)
        } else {
            completionHandler(null)
        }
    }
}
