/*
 * Delivers orders as a list and uses an empty list when the result is not one; the error is
 * ignored, so a failure looks like having no orders.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesFetchOrdersForUserClosure(private val completionHandler: (ArrayList<*>) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
        val data = result as? ArrayList<*>
        if (data != null) {
            completionHandler(data)
        } else {
            completionHandler(ArrayList<Any>())
        }
    }
}
