/*
 * Stores the platform's organization list on AppDelegate when the cloud call returns a list. An
 * error or a non-list result reports false and leaves the stored organizations untouched.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate

internal class WebUtilitiesSetOrganizationsForUserClosure(private val appDelegate: AppDelegate,
                                                          private val completionHandler: (success: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (error == null) {

            true ->

                when (val organizationsData = result as? ArrayList<*>) {
                    null -> completionHandler(false)
                    else -> {

                        // This cast does not check the elements, because generic types are erased
                        // at runtime. Each entry is assumed to be a map with String keys by
                        // whatever reads the stored list.
                        appDelegate.setPlatformOrganizations(organizationsData as List<Map<String, Any>>)
                        completionHandler(true)

                    }
                }
            false -> completionHandler(false)

        }

    }
}
