/*
 * Reports the current user's role only while their subscription is active. A map response that
 * contains a role starts a second call, fetchSubscriptionForUser. The role reaches the caller only
 * if that subscription's isActive flag is true; otherwise the caller gets null. The first call's
 * error is forwarded on every path.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.ParseException

internal class WebUtilitiesFetchRoleForCurrentUserClosure(private val context: Activity,
                                                          private val completionHandler: (String?, ParseException?) -> Unit) : (Any?, ParseException?) -> Unit {
    override fun invoke(response: Any?, error: ParseException?) {
        @Suppress("UNCHECKED_CAST")
        val data = response as? Map<String, Any>
        if (data != null && data["role"] != null) {
            WebUtilities.fetchSubscriptionForUser(context) { subscription ->
                val isActive = subscription?.get("isActive") as? Boolean ?: false
                if (isActive) {
                    completionHandler(data["role"] as? String, error)
                } else {
                    completionHandler(null, error)
                }
            }
        } else {
            completionHandler(null, error)
        }
    }
}
