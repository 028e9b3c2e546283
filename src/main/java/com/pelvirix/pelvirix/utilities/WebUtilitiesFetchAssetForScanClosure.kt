/*
 * Turns a scanned asset string into a list of asset records. A non-empty list response is passed
 * on as it is. Otherwise a user who is not anonymous gets a second lookup through
 * fetchAssetDataWithHint, which uses the string as a search-tag hint. If that also finds nothing,
 * or the user is anonymous, the caller gets a one-entry list whose map holds only the scanned
 * string under identifier. The completion handler therefore always receives a non-empty list.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate

import kotlin.collections.ArrayList

internal class WebUtilitiesFetchAssetForScanClosure(private val appDelegate: AppDelegate,
                                                    private val assetString: String,
                                                    private val context: Activity,
                                                    private val completionHandler: (ArrayList<*>) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(response: Any?, error: ParseException?) {
        val data = response as? ArrayList<*>
        // A null response and an empty list both take the fallback path.
        if (data?.isNotEmpty() == true) {
            completionHandler(data)
        } else {
            if (!appDelegate.isAnonymous()) {
                val parameters = mapOf(
                        "hintContent" to assetString, "hintType" to "searchTag", "platform" to "android")
                // The error from the hint lookup is ignored, so a failed lookup also ends in the
                // identifier-only fallback.
                AppUtilities.callAPIFunction("fetchAssetDataWithHint", parameters, context) { hintResponse, _ ->
                    @Suppress("UNCHECKED_CAST")
                    val hintData = hintResponse as? ArrayList<Any>
                    if (hintData?.isNotEmpty() == true) {
                        completionHandler(hintData)
                    } else {
                        completionHandler(arrayListOf(hashMapOf("identifier" to assetString)))
                    }
                }
            } else {
                completionHandler(arrayListOf(hashMapOf("identifier" to assetString)))
            }
        }
    }
}
