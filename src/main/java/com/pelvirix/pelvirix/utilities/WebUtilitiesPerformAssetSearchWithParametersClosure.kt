/*
 * Forwards asset search results. The error is ignored: anything that is not an ArrayList,
 * including a failed call, becomes an empty list, so the caller cannot tell a failure from an
 * empty result.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesPerformAssetSearchWithParametersClosure(private val completionHandler: (results: ArrayList<*>) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (val results = result as? ArrayList<*>) {
            null -> completionHandler(arrayListOf<Any>())
            else -> completionHandler(results)
        }

    }
}
