/*
 * Always answers with a list and never with null. Errors, null responses and non-list responses
 * all give an empty list, so callers cannot tell a failure from a user who has no assets.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesFetchAssetsForUserClosure(private val completionHandler: (ArrayList<*>) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(response: Any?, error: ParseException?) {
        if (error != null || response == null) {
            completionHandler(ArrayList<Any>())
            return
        }
        val data = response as? ArrayList<*>
        if (data != null) {
            completionHandler(data)
        } else {
            completionHandler(ArrayList<Any>())
        }
    }
}
