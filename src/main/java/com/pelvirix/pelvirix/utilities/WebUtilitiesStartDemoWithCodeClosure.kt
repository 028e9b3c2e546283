/*
 * Returns the token data from a demo-code cloud call. A null map signals failure, which covers
 * both an error and a null result.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException

internal class WebUtilitiesStartDemoWithCodeClosure(private val completionHandler: (tokenData: Map<String, String>?) -> Unit) : (Any?, ParseException?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?, error: ParseException?) {

        when ((error == null) && (result != null)) {

            // A non-null result that is not a Map makes this cast throw instead of reporting null.
            true -> completionHandler(result as Map<String, String>)
            false -> completionHandler(null)

        }

    }
}
