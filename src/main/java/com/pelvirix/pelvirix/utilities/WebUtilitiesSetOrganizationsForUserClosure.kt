package com.pelvirix.pelvirix.utilities

import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate

internal class WebUtilitiesSetOrganizationsForUserClosure(private val appDelegate: AppDelegate,
                                                          private val completionHandler: (success: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(p1: Any?, p2: ParseException?) {

        when (p2 == null) {

            true ->

                when (val organizationsData = p1 as? ArrayList<*>) {
                    null -> completionHandler(false)
                    else -> {

                        appDelegate.setPlatformOrganizations(organizationsData as List<Map<String, Any>>)
                        completionHandler(true)

                    }
                }
            false -> completionHandler(false)

        }

    }
}
