/*
 * Wraps the Parse backend for the app. It initializes the Parse SDK, then turns most app actions
 * (login, logout, role and configuration lookups, assets, cart, orders, demos) into a named cloud
 * function call through AppUtilities.callAPIFunction. Each call gets its own closure object, which
 * receives the result and passes it on to the caller's completion handler. Three calls use Fuel
 * directly instead: impersonation posts to the Parse functions endpoint with hand-set headers,
 * image download writes to a file destination, and profile upload sends a multipart file with the
 * current session token. Asset calls check AppDelegate.instance.isAnonymous() and, for anonymous
 * users, switch to a demo variant of the function with the demo identifier added; configureServer
 * has to run before anything here touches ParseUser or the cloud functions.
 */
package com.pelvirix.pelvirix.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Environment
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.generateTimezoneString
import com.pelvirix.pelvirix.getAppVersionName
import java.io.File

/**
 * Holds no fields of its own; the only state these methods read is Parse's cached current user and
 * AppDelegate.instance.
 */
object WebUtilities {

            /**
             * Builds the Parse configuration from Environment's application id and server URL and
             * passes it to Parse.initialize. Until then, getCurrentUser and every cloud function
             * call have no initialized SDK to work with.
             */
            fun configureServer(context: Context){
                val config = Parse.Configuration.Builder(context)
                        .applicationId(Environment.APP_ID())
                        .server(Environment.SERVER_URL())
                        .build()
                    Parse.initialize(config)
            }

                /**
                 * Sends platform "android" and the app's version name to
                 * initializePlatformWithData.
                 */
                fun initializePlatform(context: Context) {
                    val parameters = mapOf(
                        "platform" to "android",
                        "version" to getAppVersionName(context)
                    )

                    // callAPIFunction gets a null context here; the Context is handed only to
                    // WebUtilitiesInitializePlatformClosure.
                    AppUtilities.callAPIFunction(
                        functionName = "initializePlatformWithData",
                        parameters = parameters,
                        context = null,
                        callback = WebUtilitiesInitializePlatformClosure(context)
                    )
                }

            /**
             * Returns Parse's cached current user, or null when no one is logged in.
             */
            fun getCurrentUser(): ParseUser? {
                return ParseUser.getCurrentUser()
            }
            /**
             * Yields null when there is no current user; uploadProfileImage relies on this to stop
             * before any upload.
             */
            private fun getSessionToken(): String? {
                val currentUser = getCurrentUser() ?: return null
                return currentUser.sessionToken
            }

            /**
             * Logs in through the loginUser cloud function. handleActions is not read here; it
             * goes to WebUtilitiesLoginStandardUserClosure together with the Activity and the
             * handler.
             */
            fun loginStandardUser(
                context: Activity,
                email: String,
                pass: String,
                handleActions: Boolean,
                completionHandler: (Boolean) -> Unit,
            ) {
                // The email is sent under the key "username", and "entity" carries the app's
                // url_scheme string resource.
                val parameters = mapOf("username" to email, "password" to pass, "platform" to "android", "entity" to context.resources.getString(R.string.url_scheme))
                AppUtilities.callAPIFunction(
                    functionName = "loginUser",
                    parameters =  parameters,
                    context = context,
                    callback = WebUtilitiesLoginStandardUserClosure(handleActions, context, completionHandler)
                )
            }

            /**
             * Exchanges a ClassLink code through handleClasslinkAuth. The handler's signature
             * carries a success flag and an optional string.
             */
            fun loginClassLinkUser(
                code: String,
                context: Activity,
                completionHandler: (Boolean, String?) -> Unit,
            ) {
                AppUtilities.callAPIFunction(
                    functionName = "handleClasslinkAuth",
                    parameters = mapOf("classlinkCode" to code),
                    context = context,
                    callback = WebUtilitiesLoginClassLinkUserClosure(context, completionHandler)
                )
            }

            /**
             * Calls validateImpersonationIntent directly over HTTP with Fuel rather than through
             * callAPIFunction. The impersonation token travels in the x-user-imp-token header, and
             * X-Parse-Application-Id identifies the Parse app. The body is null even though the
             * content type says JSON.
             */
            fun impersonateStandardUser(
                context: Activity,
                token: String,
                completionHandler: (Boolean) -> Unit,
            ) {
                val serverUrl = Environment.SERVER_URL() + "/functions/validateImpersonationIntent"
                Fuel.post(serverUrl, null)
                    .header("x-user-imp-token" to token,
                            "X-Parse-Application-Id" to Environment.APP_ID()!!,
                            "Content-Type" to "application/json")
                    .response(WebUtilitiesImpersonateStandardUserClosure(context, completionHandler))
            }

            /**
             * Stores the timezone on the current user only when both a timezone string and a user
             * exist. It then queues a save with saveEventually, which does not wait for the
             * network. The handler is called with true in every case, even when there is no user.
             */
            fun handleLoginActions(context: Activity, completionHandler: (Boolean) -> Unit) {
                val currentUser = getCurrentUser()
                val timezoneString = generateTimezoneString()

                if (timezoneString != null && currentUser != null) {
                    currentUser.put("timezone", timezoneString)
                }
                currentUser?.saveEventually()

                completionHandler(true)
            }

            /**
             * Does nothing when no user is logged in. Otherwise it calls resetOnboardingForUser
             * with no parameters and a null context, and the Activity goes only to the closure.
             */
            fun handleResetOnboarding(context: Activity) {
                val currentUser = getCurrentUser()
                if (currentUser != null) {
                    AppUtilities.callAPIFunction(
                        functionName = "resetOnboardingForUser", parameters = mapOf(),
                        context = null,
                        callback = WebUtilitiesHandleResetOnboardingClosure(context)
                    )
                }
            }

            /**
             * Asks the backend to end the session through logoutUser. The Activity goes to
             * callAPIFunction; the closure gets only the handler.
             */
            fun logoutCurrentUser(
                context: Activity,
                completionHandler: (Boolean) -> Unit,
            ) {
                AppUtilities.callAPIFunction(
                    functionName = "logoutUser",
                    parameters = mapOf(),
                    context = context,
                    callback = WebUtilitiesLogoutCurrentUserClosure(completionHandler)
                )
            }

            /**
             * The handler's signature carries a role string and a ParseException. The closure
             * receives both the Activity and the handler.
             */
            fun fetchRoleForCurrentUser(
                context: Activity,
                completionHandler: (String?, ParseException?) -> Unit,
            ) {
                AppUtilities.callAPIFunction(
                    functionName = "fetchAccountRole",
                    parameters = mapOf(),
                    context = context,
                    callback = WebUtilitiesFetchRoleForCurrentUserClosure(context, completionHandler)
                )
            }

            /**
             * Hands back the active subscription as an untyped Map<*, *>, so callers must cast
             * keys and values themselves.
             */
            fun fetchSubscriptionForUser(
                context: Activity,
                completionHandler: (Map<*, *>?) -> Unit,
            ) {
                AppUtilities.callAPIFunction(
                    functionName = "fetchActiveSubscriptionForUser",
                    parameters = mapOf(),
                    context = context,
                    callback = WebUtilitiesFetchSubscriptionForUserClosure(completionHandler)
                )
            }

            /**
             * Starts a password reset for the given email through the cloud function of the same
             * name. The handler carries a flag and a ParseException.
             */
            fun beginPasswordResetWithEmail(
                context: Activity,
                email: String,
                completionHandler: (Boolean, ParseException?) -> Unit,
            ) {
                AppUtilities.callAPIFunction(
                    functionName = "beginPasswordResetWithEmail",
                    parameters = mapOf("email" to email),
                    context = context,
                    callback = WebUtilitiesBeginPasswordResetWithEmailClosure(completionHandler)
                )
            }

            /**
             * Needs no Activity: callAPIFunction gets a null context and only the email is sent.
             */
            fun checkEmailExists(
                email: String,
                completionHandler: (Boolean, ParseException?) -> Unit,
            ) {
                AppUtilities.callAPIFunction(
                    functionName = "checkEmailExists",
                    parameters = mapOf("email" to email),
                    context = null,
                    callback = WebUtilitiesCheckEmailExistsClosure(completionHandler)
                )
            }

        /**
         * The closure is built with AppDelegate.instance rather than the Activity; the Activity is
         * used only by callAPIFunction.
         */
        fun setConfigurationForUser(
            context: Activity,
            completionHandler: ((Boolean) -> Unit)
        ) {
            AppUtilities.callAPIFunction(
                functionName = "getConfigurationForUser",
                parameters = mapOf(),
                context = context,
                callback = WebUtilitiesSetConfigurationForUserClosure(AppDelegate.instance, completionHandler)
            )
        }

        /**
         * Same pattern as setConfigurationForUser, but for fetchPlatformOrganizationsForUser. The
         * result closure again receives AppDelegate.instance.
         */
        fun setOrganizationsForUser(
            context: Activity,
            completionHandler: ((Boolean) -> Unit)
        ) {
            AppUtilities.callAPIFunction(
                functionName = "fetchPlatformOrganizationsForUser",
                parameters = mapOf(),
                context = context,
                callback = WebUtilitiesSetOrganizationsForUserClosure(AppDelegate.instance, completionHandler)
            )
        }

        /**
         * Chooses between the regular and the demo lookup. For example, a logged-in user scanning
         * "ABC" sends {identifier: "ABC", platform: "android"} to fetchAssetForScan. An anonymous
         * user whose demo parameters hold identifier "d1" sends the same map plus demoId "d1" to
         * fetchDemoAssetForScan.
         */
        fun fetchAssetForScan(
            context: Activity,
            assetString: String,
            completionHandler: ((ArrayList<HashMap<String, Any>>?) -> Unit)
        ) {
            val appDelegate: AppDelegate = AppDelegate.instance

            // Declared without values so that each branch below assigns both exactly once; the
            // compiler enforces this for vals.
            val parameters: Map<String, Any>
            val functionName: String

            if (!appDelegate.isAnonymous()) {
                parameters = mapOf("identifier" to assetString, "platform" to "android")
                functionName = "fetchAssetForScan"
            } else {
                // Anonymous users work against the demo named in the demo parameters
                val demoParams = AppDelegate.instance.getDemoParameters()
                // as? turns a missing or non-string identifier into null instead of throwing.
                val demoId: String? = demoParams?.get("identifier") as? String

                if (demoId != null) {
                    parameters = mapOf("identifier" to assetString, "platform" to "android", "demoId" to demoId)
                    functionName = "fetchDemoAssetForScan"
                } else {
                    functionName = ""
                    parameters = mapOf()
                }
            }

            AppUtilities.callAPIFunction(
                functionName = functionName,
                parameters = parameters,
                context = context,
                callback = WebUtilitiesFetchAssetForScanClosure(appDelegate, assetString, context) { completionHandler(it as ArrayList<HashMap<String, Any>>) }
            )
        }

        /**
         * Sends the free-text query with platform "android". The result is cast to a list of maps
         * in the same way as fetchAssetForScan.
         */
        fun performAssetSearchWithParameters(
            context: Activity,
            searchText: String,
            completionHandler: ((ArrayList<HashMap<String, Any>>) -> Unit)
        ) {
            AppUtilities.callAPIFunction(
                functionName = "performAssetSearchWithParameters",
                parameters = mapOf("searchText" to searchText, "platform" to "android"),
                context = context,
                callback = WebUtilitiesPerformAssetSearchWithParametersClosure { completionHandler(it as ArrayList<HashMap<String, Any>>) }
            )
        }

        /**
         * Pages through the user's assets; pageNumber is sent unchanged as "page". For example, an
         * anonymous user with demo identifier "d1" asking for page 2 sends {demoId: "d1", page: 2}
         * to fetchDemoAssetsForUser.
         */
        fun fetchAssetsForUser(
            context: Activity,
            pageNumber: Int,
            completionHandler: ((ArrayList<HashMap<String, Any>>) -> Unit)
        ) {

            val parameters: Map<String, Any>
            val functionName: String

            if (!AppDelegate.instance.isAnonymous()) {
                parameters = mapOf("page" to pageNumber)
                functionName = "fetchAssetsForUser"
            } else {
                val demoParams = AppDelegate.instance.getDemoParameters()
                val demoId: String? = demoParams?.get("identifier") as? String

                if (demoId != null) {
                    parameters = mapOf("demoId" to demoId, "page" to pageNumber)
                    functionName = "fetchDemoAssetsForUser"
                } else {
                    functionName = ""
                    parameters = mapOf()
                }
            }

            AppUtilities.callAPIFunction(
                functionName = functionName,
                parameters = parameters,
                context = context,
                callback = WebUtilitiesFetchAssetsForUserClosure { completionHandler(it as ArrayList<HashMap<String, Any>>) }
            )
        }

        /**
         * The asset id is sent under the key "fetchId". The result is cast to a nullable map
         * before it reaches the handler.
         */
        fun fetchAssetWithId(
            context: Activity,
            assetId: String,
            completionHandler: ((Map<String, Any>?) -> Unit)
        ) {
            AppUtilities.callAPIFunction(
                functionName = "fetchAssetWithId",
                parameters = mapOf("fetchId" to assetId),
                context = context,
                callback = WebUtilitiesFetchAssetWithIdClosure { completionHandler(it as Map<String, Any>?) }
            )
        }

        /**
         * Sends the whole assetData map, which may hold null values, as a single nested
         * "assetData" parameter. Anonymous users with a demo identifier go to
         * saveDemoAssetWithParameters with demoId added.
         */
        fun saveAssetWithParameters(
            context: Activity,
            assetData: HashMap<String, Any?>,
            completionHandler: ((Boolean) -> Unit)
        ) {

            val parameters: Map<String, Any>
            val functionName: String

            if (!AppDelegate.instance.isAnonymous()) {
                parameters = mapOf("assetData" to assetData, "platform" to "android")
                functionName = "saveAssetWithParameters"
            } else {
                val demoParams = AppDelegate.instance.getDemoParameters()
                val demoId: String? = demoParams?.get("identifier") as? String

                if (demoId != null) {
                    parameters = mapOf("assetData" to assetData, "platform" to "android", "demoId" to demoId)
                    functionName = "saveDemoAssetWithParameters"
                } else {
                    functionName = ""
                    parameters = mapOf()
                }
            }

            AppUtilities.callAPIFunction(
                functionName = functionName,
                parameters = parameters,
                context = context,
                callback = WebUtilitiesSaveAssetWithParametersClosure(completionHandler)
            )
        }

        /**
         * Same regular-versus-demo choice as saveAssetWithParameters. The id list is sent as
         * "assetIDArray", and the demo variant is removeDemoTemporaryAssetsWithParameters.
         */
        fun removeTemporaryAssetsWithParameters(
            context: Activity,
            assetIDArray: ArrayList<String>,
            completionHandler: ((Boolean) -> Unit)
        ) {

            val parameters: Map<String, Any>
            val functionName: String

            if (!AppDelegate.instance.isAnonymous()) {
                parameters = mapOf("assetIDArray" to assetIDArray, "platform" to "android")
                functionName = "removeTemporaryAssetsWithParameters"
            } else {
                val demoParams = AppDelegate.instance.getDemoParameters()
                val demoId: String? = demoParams?.get("identifier") as? String

                if (demoId != null) {
                    parameters = mapOf("assetIDArray" to assetIDArray, "platform" to "android", "demoId" to demoId)
                    functionName = "removeDemoTemporaryAssetsWithParameters"
                } else {
                    functionName = ""
                    parameters = mapOf()
                }
            }

            AppUtilities.callAPIFunction(
                functionName = functionName,
                parameters = parameters,
                context = context,
                callback = WebUtilitiesRemoveTemporaryAssetsWithParametersClosure(completionHandler)
            )
        }

        /**
         * Mirrors removeTemporaryAssetsWithParameters for archiving. Anonymous users with a demo
         * identifier go to archiveDemoAssetsWithParameters.
         */
        fun archiveAssetsWithParameters(
            context: Activity,
            assetIDArray: ArrayList<String>,
            completionHandler: (Boolean) -> Unit
        ) {

            val parameters: Map<String, Any>
            val functionName: String

            if (!AppDelegate.instance.isAnonymous()) {
                parameters = mapOf("assetIDArray" to assetIDArray, "platform" to "android")
                functionName = "archiveAssetsWithParameters"
            } else {
                val demoParams = AppDelegate.instance.getDemoParameters()
                val demoId: String? = demoParams?.get("identifier") as? String

                if (demoId != null) {
                    parameters = mapOf("assetIDArray" to assetIDArray, "platform" to "android", "demoId" to demoId)
                    functionName = "archiveDemoAssetsWithParameters"
                } else {
                    functionName = ""
                    parameters = mapOf()
                }
            }

            AppUtilities.callAPIFunction(
                functionName = functionName,
                parameters = parameters,
                context = context,
                callback = WebUtilitiesArchiveAssetsWithParametersClosure(completionHandler)
            )
        }

        /**
         * Toggles check-in/out for one asset, with no demo branch. For example, assetId "a1" with
         * name null sends {assetId: "a1", platform: "android"}; with name "Sam" it also sends
         * name: "Sam".
         */
        fun updateCheckInOutStatusForAsset(
            context: Activity,
            assetId: String,
            name: String?,
            completionHandler: ((HashMap<String, Any?>?) -> Unit)
        ) {
            // A mutable HashMap is needed so that "name" can be added below. Leaving the key out,
            // rather than sending a null, keeps Any non-null.
            val parameters = hashMapOf<String, Any>("assetId" to assetId, "platform" to "android")

            if (name != null) {
                parameters["name"] = name
            }

            AppUtilities.callAPIFunction(
                functionName = "updateCheckInOutStatusForAsset",
                parameters = parameters,
                context = context,
                callback = WebUtilitiesUpdateCheckInOutStatusForAssetClosure { completionHandler(it as HashMap<String, Any?>?) }
            )
        }

        /**
         * Sends the cart item maps as "payload" to updateCartForUser. The handler receives a
         * nullable Boolean.
         */
        fun updateCart(
            context: Activity,
            payload: ArrayList<HashMap<String, Any>>,
            completionHandler: ((Boolean?) -> Unit)
        ) {
            val parameters = hashMapOf<String, Any>("payload" to payload, "platform" to "android")

            AppUtilities.callAPIFunction(
                functionName = "updateCartForUser",
                parameters = parameters,
                context = context,
                callback = WebUtilitiesUpdateCartClosure(completionHandler)
            )
        }

        /**
         * Sends an empty parameter map to checkoutCartForUser. The result comes back to the
         * handler as an untyped map.
         */
        fun checkoutCart(
            context: Activity,
            completionHandler: ((Map<*, *>?) -> Unit)
        ) {
            val parameters = mapOf<String, Any>()

            AppUtilities.callAPIFunction(
                functionName = "checkoutCartForUser",
                parameters = parameters,
                context = context,
                callback = WebUtilitiesCheckoutCartClosure(completionHandler)
            )
        }

        /**
         * Like checkoutCart, sends no parameters. The handler's signature also carries a
         * ParseException.
         */
        fun fetchActiveCart(
            context: Activity,
            completionHandler: ((Map<*, *>?, ParseException?) -> Unit)
        ) {
            val parameters = mapOf<String, Any>()

            AppUtilities.callAPIFunction(
                functionName = "fetchActiveCartForUser",
                parameters = parameters,
                context = context,
                callback = WebUtilitiesFetchActiveCartClosure(completionHandler)
            )
        }

        /**
         * Unlike the asset calls, has no anonymous or demo branch: the page number is always sent
         * to fetchOrdersForUser.
         */
        fun fetchOrdersForUser(
            context: Activity,
            pageNumber: Int,
            completionHandler: ((ArrayList<*>) -> Unit)
        ) {
            val parameters = hashMapOf<String, Any>("page" to pageNumber)

            AppUtilities.callAPIFunction(
                functionName = "fetchOrdersForUser",
                parameters = parameters,
                context = context,
                callback = WebUtilitiesFetchOrdersForUserClosure(completionHandler)
            )
        }

        /**
         * Sends the demo code with platform "android". The handler receives a string-to-string map
         * or null.
         */
        fun startDemoWithCode(
            context: Activity,
            code: String,
            completionHandler: ((Map<String, String>?) -> Unit)
        ) {
            AppUtilities.callAPIFunction(
                functionName = "startDemoWithCode",
                parameters = mapOf("code" to code, "platform" to "android"),
                context = context,
                callback = WebUtilitiesStartDemoWithCodeClosure(completionHandler)
            )
        }

        /**
         * Ends the demo named by identifier. The handler gets a Boolean.
         */
        fun endDemoWithParameters(
            context: Activity,
            identifier: String,
            completionHandler: ((Boolean) -> Unit)
        ) {
            AppUtilities.callAPIFunction(
                functionName = "endDemoWithParameters",
                parameters = mapOf("identifier" to identifier),
                context = context,
                callback = WebUtilitiesEndDemoWithParametersClosure(completionHandler)
            )
        }

        /**
         * Fuel.download needs a file destination. WebUtilitiesGetImageFromUrlClosure is passed as
         * a single value rather than built per call, so the same destination logic serves every
         * download. The second closure wraps the completion, whose signature carries a Bitmap and
         * a FuelError.
         */
        fun getImageFromUrl(
            path: String,
            completion: (Bitmap?, FuelError?) -> Unit
        ) {
            Fuel.download(path)
                .fileDestination(WebUtilitiesGetImageFromUrlClosure)
                .response(WebUtilitiesGetImageFromUrlClosure2(completion))
        }

        /**
         * Uploads the image to BASE_API_URL, not the Parse SERVER_URL, as a multipart part named
         * "file" with the session token header. The handler gets null when there is no session or
         * no file.
         */
        fun uploadProfileImage(
            file: File?,
            completionHandler: (String?) -> Unit
        ) {
            // return completionHandler(null) calls the handler and returns its Unit result,
            // leaving before a file name is built.
            val sessionToken = getSessionToken() ?: return completionHandler(null)
            // Random 10-character name for the uploaded image
            val allowedCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            // Draws 10 characters from the 36-character alphabet, giving names such as
            // "Q7XK2M9ZA1"; there are 36^10 possible names.
            val randomString = (1..10).map { allowedCharacters.random() }.joinToString("")
            val filename = "$randomString.jpg"

            val serverUrl = Environment.BASE_API_URL() + "/media/profile"
            // With a null file the elvis branch calls the handler with null, and no request is
            // made.
            file?.let {
                Fuel.upload(serverUrl)
                    .add(FileDataPart(it, "file", filename))
                    .header("x-parse-session-token", sessionToken)
                    .response(WebUtilitiesUploadProfileImageClosure(completionHandler))
            } ?: completionHandler(null)
        }

}
