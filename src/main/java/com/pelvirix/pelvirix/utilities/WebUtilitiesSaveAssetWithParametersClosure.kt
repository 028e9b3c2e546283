/*
 * Reports whether saving an asset succeeded. Only the absence of an error matters, and the
 * returned result is never read or passed on to the caller.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesSaveAssetWithParametersClosure(private val completionHandler: (success: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (error == null ) {

            true -> completionHandler(true)
            false -> completionHandler(false)
        }

    }
}
