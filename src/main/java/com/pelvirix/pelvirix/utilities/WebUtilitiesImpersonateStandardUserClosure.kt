/*
 * Handles the HTTP response of an impersonation request. A successful body is parsed as JSON, and
 * its result.sessionToken is handed to ParseUser.becomeInBackground with a follow-up callback that
 * gets the same context and completionHandler. A transport error, an empty body or a missing token
 * reports false.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.parse.ParseUser

// context and completionHandler are read by the login callback once the session is adopted
internal class WebUtilitiesImpersonateStandardUserClosure(val context: Activity,
                                                          val completionHandler: (impersonated: Boolean) -> Unit) : (Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(response: Result<ByteArray, FuelError>) {

        val (data, error) = response

        if (error != null || data == null) {
            return completionHandler(false)
        }

        val javaType = WebUtilitiesImpersonateStandardUserObjTokenClosure1x1().type
        val jsonStr = String(data)
        // The top-level JSON value is cast to a map, while the "result" member is read with a safe
        // cast, so a missing or non-object "result" becomes null and ends in the false branch
        // below.
        val result = (Gson().fromJson<Any>(jsonStr, javaType) as Map<String, Any>)["result"] as? Map<String, Any>

        when (val sessionToken = result?.get("sessionToken") as? String) {

            // With no token there is nothing to adopt, so the caller hears false at once and
            // becomeInBackground is not called.
            null -> completionHandler(false)
            else -> ParseUser.becomeInBackground(sessionToken, WebUtilitiesImpersonateStandardUserClosure1x1(context, completionHandler))
        }

    }
}
