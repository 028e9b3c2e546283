package com.pelvirix.pelvirix.utilities

import com.parse.ParseInstallation
import com.parse.ParseUser

object NotificationUtilities {

    // Register this device's installation, linked to the given user or else the signed-in user
    fun updateNotificationInstallation(user: ParseUser?) {
        val installation = ParseInstallation.getCurrentInstallation()
        val owner = user ?: ParseUser.getCurrentUser()
        // With no user given and none signed in, the installation is saved with no user link.
        if (owner != null) {
            installation.put("user", owner)
        }
        installation.saveInBackground(null)
    }
}
