/*
 * Forwards the cart-update flag. The error is ignored, and null covers both a failed call and a
 * result that is not a Boolean.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesUpdateCartClosure(private val completionHandler: (updateCart: Boolean?) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (val updateCart = result as? Boolean) {
            null -> completionHandler(null)
            else -> completionHandler(updateCart)
        }

    }
}
