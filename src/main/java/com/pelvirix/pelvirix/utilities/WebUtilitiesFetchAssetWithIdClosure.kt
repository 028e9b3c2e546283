/*
 * Gives the caller the result as a map, or null when it is not one; the error is dropped, so a
 * failed fetch also gives null.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesFetchAssetWithIdClosure(private val completionHandler: (Map<*, *>?) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val data = result as? Map<*, *>
        if (data != null) {
            completionHandler(data)
        } else {
            completionHandler(null)
        }
    }
}
