/*
 * Applies the per-user configuration returned by a cloud call, a list read by position. Entry 0 is
 * the configuration object, entry 1 the top-level organization, entry 2 the second level and an
 * optional entry 3 the third level. A null configuration is replaced by a local object built from
 * the default scan and search settings in Constants. Each non-null organization is passed to
 * setUserOrganization with level index 0, 1 or 2. Null organization entries are skipped. The
 * handler reports true once the list has been processed, and false only on an error or a non-list
 * result. For example, [config, orgA, null] sets config, stores orgA at level 0, skips level 1,
 * does not reach entry 3 because the size is 3, and reports true.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException
import com.parse.ParseObject
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants

internal class WebUtilitiesSetConfigurationForUserClosure(private val appDelegate: AppDelegate,
                                                          private val completionHandler: (success: Boolean) -> Unit) : (Any?, ParseException?) -> Unit {

    override fun invoke(result: Any?, error: ParseException?) {

        when (error == null) {

            true ->

                when (val configurationData = result as? ArrayList<*>) {
                    null -> completionHandler(false)
                    else -> {

                        // The list must hold at least three entries, because entries 1 and 2 are
                        // read below without a size check. Only entry 3 is guarded.
                        when (configurationData.first() != null) {

                            true -> {

                                // A non-null first entry must be a ParseObject, or this cast
                                // throws.
                                val configurationObject = configurationData.first() as ParseObject
                                appDelegate.setConfiguration(configurationObject)
                            }
                            false -> {

                                // The default object is created only in memory. No save is called
                                // here, so it is not stored on the server by this code.
                                val configurationObject = ParseObject("configuration")
                                configurationObject.put("scan", Constants.defaultScanConfiguration)
                                configurationObject.put("search", Constants.defaultSearchConfiguration)

                                appDelegate.setConfiguration(configurationObject)
                            }
                        }

                        when (configurationData[1] != null) {
                            true -> {

                                val topLevelOrganization = configurationData[1] as ParseObject
                                // The top level stores both the id and the name, and both must be
                                // present because of the !! operators. The lower levels store only
                                // a name.
                                val topLevelOrganizationDict = mapOf("id" to topLevelOrganization.objectId!!, "name" to topLevelOrganization.getString("name")!!)

                                appDelegate.setUserOrganization(topLevelOrganizationDict, 0)
                            }
                            false -> Unit
                        }

                        when (configurationData[2] != null) {
                            true -> {

                                val secondLevelOrganization = configurationData[2] as ParseObject
                                val secondLevelOrganizationDict = mapOf("name" to secondLevelOrganization.getString("name")!!)

                                appDelegate.setUserOrganization(secondLevelOrganizationDict, 1)
                            }
                            false -> Unit
                        }

                        // This size check lets the server omit a third level entirely. A list of
                        // length 3 skips this block.
                        when (configurationData.size > 3) {

                            true -> {

                                when (configurationData[3] != null) {
                                    true -> {

                                        val thirdLevelOrganization = configurationData[3] as ParseObject
                                        val thirdLevelOrganizationDict = mapOf("name" to thirdLevelOrganization.getString("name")!!)

                                        appDelegate.setUserOrganization(thirdLevelOrganizationDict, 2)
                                    }
                                    false -> Unit
                                }

                            }
                            false -> Unit
                        }

                        // Success is reported even when some organization levels were null, so
                        // callers cannot tell from this flag which levels were set.
                        completionHandler(true)

                    }
                }
            false -> completionHandler(false)

        }

    }
}
