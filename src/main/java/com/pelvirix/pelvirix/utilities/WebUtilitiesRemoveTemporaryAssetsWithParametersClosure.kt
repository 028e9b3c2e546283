package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesRemoveTemporaryAssetsWithParametersClosure(private val completionHandler: (success: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(p1: Any?, p2: ParseException?) {

        when (p2 == null) {

            true -> completionHandler(true)
            false -> completionHandler(false)
        }

    }
}
