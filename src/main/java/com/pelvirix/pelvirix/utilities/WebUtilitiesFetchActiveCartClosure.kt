/*
 * Delivers the active cart to the caller together with any server error.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesFetchActiveCartClosure(private val completionHandler: (Map<*, *>?, ParseException?) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        if (error == null) {
            val cart = result as? Map<String, Any>
            if (cart != null) {
                completionHandler(cart, null)
            } else {
                // A successful call whose result is not a map gives null with no error, so callers
                // must read this as no cart.
                completionHandler(null, null)
            }
        } else {
            completionHandler(null, error)
        }
    }
}
