package com.pelvirix.pelvirix.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.components.entry.RouterActivity
import com.pelvirix.pelvirix.removeCachedProfilePhoto

object AppUtilities {

    // Call a cloud function; the callback gets the function's result or the error (on the main thread).
    // context is the screen that asked (null for app-level calls); the call itself does not need it.
    fun callAPIFunction(
        functionName: String,
        parameters: Map<String, Any?>,
        context: Activity?,
        callback: (Any?, ParseException?) -> Unit
    ) {
        // result and e are handed to callback as Parse delivers them, with no conversion.
        ParseCloud.callFunctionInBackground(functionName, parameters, FunctionCallback<Any> { result, e ->
            callback(result, e)
        })
    }

    // Clear the local user state once the user has signed out.
    // returnToRouter: also close every screen and start again at RouterActivity.
    fun performLogoutActions(returnToRouter: Boolean) {
        val appDelegate = AppDelegate.instance

        appDelegate.destroyUserParameters()
        appDelegate.setUserOrganization(null, 2)
        appDelegate.setPlatformOrganizations(emptyList())
        // Leaves demo mode and removes the stored configuration
        appDelegate.destroyDemoParameters()
        appDelegate.setAnonymousState(true)
        // AppDelegate serves as the Context, so the photo cached in its filesDir is deleted.
        removeCachedProfilePhoto(appDelegate)

        if (returnToRouter) {
            val intent = Intent(appDelegate, RouterActivity::class.java)
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // removes every screen in the task, so RouterActivity becomes its root.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            appDelegate.startActivity(intent)
        }
    }

    // Finish every open screen (each BaseActivity listens for this broadcast), e.g. before starting the main tabs
    fun clearApplicationStack(context: Context) {
        // A local broadcast only reaches receivers in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Constants.shouldFinishActiveActivity))
    }
}
