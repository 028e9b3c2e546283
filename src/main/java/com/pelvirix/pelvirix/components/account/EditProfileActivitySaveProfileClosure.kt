/*
 * Finishes a profile save once the email check reports back. It stops on an invalid or
 * already-taken email, uploads a changed image before saving, and clears a removed image; then it
 * calls the activity's saveUserDetails. Each failure path shows an alert and restores the update
 * button, back button, progress indicator and button label.
 */
package com.pelvirix.pelvirix.components.account

import android.view.View
import com.parse.ParseUser
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.cachePhotoData
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.removeCachedProfilePhoto
import com.pelvirix.pelvirix.saveTemporaryFile
import java.io.File

class EditProfileActivitySaveProfileClosure(val activity: EditProfileActivity, val appName: String, val currentUser: ParseUser): (Boolean, Boolean) -> Unit {

    override fun invoke(emailValid: Boolean, emailExists: Boolean) {
        if (!emailValid) {
            displayGeneralAlert(activity, appName, "Please Enter Your Email.")
            activity.updateButton?.isEnabled = true
            activity.backButton?.isEnabled = true
            activity.progressIndicator?.visibility = View.INVISIBLE
            activity.updateButton?.text = activity.resources.getString(R.string.edit_profile_update_button)
        }
        else if (emailExists) {
            displayGeneralAlert(activity, appName, "This Email Already Exists. Please Enter a New Email.")
            activity.updateButton?.isEnabled = true
            activity.backButton?.isEnabled = true
            activity.progressIndicator?.visibility = View.INVISIBLE
            activity.updateButton?.text = activity.resources.getString(R.string.edit_profile_update_button)
        }
        else if (activity.profileImageChanged && activity.profileImageData != null) {
            val photoImageData = activity.profileImageData
            val photoFile: File? = photoImageData?.let { saveTemporaryFile(activity, it) }
            activity.uploadProfileImage(photoFile) { url: String?, error: String? ->
                if (url != null && error == null) {
                    // The url is stored on both the activity and the user before the save, so the
                    // saved record points at the new image; the image bytes are also cached
                    // locally.
                    activity.profileImageString = url
                    currentUser.put("profileImageUrl", url)
                    photoImageData?.let { cachePhotoData(activity, it) }
                    activity.saveUserDetails()
                }
                else {
                    displayGeneralAlert(activity, appName, "We're Having Trouble Updating Your Profile. Please Try Again.")
                    activity.updateButton?.isEnabled = true
                    activity.backButton?.isEnabled = true
                    activity.progressIndicator?.visibility = View.INVISIBLE
                    activity.updateButton?.text = activity.resources.getString(R.string.edit_profile_update_button)
                }
            }
        }
        else if (activity.profileImageChanged && activity.profileImageData == null) {
            activity.profileImageString = ""
            currentUser.put("profileImageUrl", "")
            removeCachedProfilePhoto(activity)
            activity.saveUserDetails()
        }
        else {
            activity.saveUserDetails()
        }
    }
}
