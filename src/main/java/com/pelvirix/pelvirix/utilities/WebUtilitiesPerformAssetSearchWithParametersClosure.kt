package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesPerformAssetSearchWithParametersClosure(private val completionHandler: (results: ArrayList<*>) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(p1: Any?, p2: ParseException?) {

        when (val results = p1 as? ArrayList<*>) {
            null -> completionHandler(arrayListOf<Any>())
            else -> completionHandler(results)
        }

    }
}
