package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesStartDemoWithCodeClosure(private val completionHandler: (tokenData: Map<String, String>?) -> Unit) : (Any?, ParseException?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: ParseException?) {

        when ((p2 == null) && (p1 != null)) {

            true -> completionHandler(p1 as Map<String, String>)
            false -> completionHandler(null)

        }

    }
}
