package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesUpdateCartClosure(private val completionHandler: (updateCart: Boolean?) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(p1: Any?, p2: ParseException?) {

        when (val updateCart = p1 as? Boolean) {
            null -> completionHandler(null)
            else -> completionHandler(updateCart)
        }

    }
}
