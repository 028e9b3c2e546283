/*
 * Wraps a Fuel response callback so the handler gets the response body as a String, or null when
 * the request failed.
 */
package com.pelvirix.pelvirix.utilities

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class WebUtilitiesUploadProfileImageClosure(private val completionHandler: (String?) -> Unit) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        // component1 is the success value; it is null when the result holds a FuelError.
        result.component1()?.let {
            completionHandler(String(it))
        } ?: run {
            completionHandler(null)
        }
    }
}
