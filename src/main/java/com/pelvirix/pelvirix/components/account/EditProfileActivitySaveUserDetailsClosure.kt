/*
 * Handles the result of saving the user's details. On success it refetches the user, shows a
 * success label, tells AppDelegate to refresh user info, and resets the update button two seconds
 * later. On failure it shows an alert and restores the form controls.
 */
package com.pelvirix.pelvirix.components.account

import android.os.Handler
import android.view.View
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.displayGeneralAlert

class EditProfileActivitySaveUserDetailsClosure(val activity: EditProfileActivity, private val currentUser: ParseUser, private val appName: String): SaveCallback {

    override fun done(e: ParseException?) {
        if (e == null) {
            // The confirmation runs inside the fetch callback, so it waits for the refetch; the
            // user and error from the fetch are not checked.
            currentUser.fetchInBackground(object : GetCallback<ParseUser> {
                override fun done(user: ParseUser?, e: ParseException?) {
                    activity.progressIndicator?.visibility = View.INVISIBLE
                    activity.updateButton?.text = "Successfully Updated"
                    // Only the back button is re-enabled at this point; the update button keeps
                    // its current state until the delayed reset.
                    activity.backButton?.isEnabled = true

                    AppDelegate.instance.setShouldUpdateUserInfo(true);
                    // Restore the update button after a short confirmation period
                    val handler = Handler()
                    handler.postDelayed({
                        activity.updateButton?.isEnabled = true
                        activity.updateButton?.text = activity.resources.getString(R.string.edit_profile_update_button)
                    }, 2000)
                }
            })
        } else {
            displayGeneralAlert(activity, appName, "We're Having Trouble Updating Your Profile. Please Try Again.")
            activity.updateButton?.isEnabled = true
            activity.backButton?.isEnabled = true
            activity.progressIndicator?.visibility = View.INVISIBLE
            activity.updateButton?.text = activity.resources.getString(R.string.edit_profile_update_button)
        }
    }
}
