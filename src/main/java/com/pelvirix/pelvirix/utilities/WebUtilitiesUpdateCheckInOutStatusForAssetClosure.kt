/*
 * Wraps a Parse callback so the handler gets the result as a string map, or null otherwise.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesUpdateCheckInOutStatusForAssetClosure(private val completionHandler: (HashMap<String, String>?) -> Unit) : Function2<Any?, ParseException?, Unit> {
    override fun invoke(result: Any?, exception: ParseException?) {
        // Generics are erased, so this cast checks only for HashMap, not its key and value types.
        val resultAsHashMap: HashMap<String, String>? = result as? HashMap<String, String>
        if (resultAsHashMap != null) {
            completionHandler(resultAsHashMap)
        } else {
            completionHandler(null)
        }
    }
}
