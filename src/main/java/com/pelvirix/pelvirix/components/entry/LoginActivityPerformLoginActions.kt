/*
 * Turns the outcome of a sign-in request into either the main screen or a reset login form. The
 * returned callback receives a role and a ParseException. An error, a null role or no current user
 * each show the same alert, restore the button and inputs, clear the password and log out.
 * Otherwise it stores the role, loads configuration and, if that succeeds, clears the activity
 * stack and slides into MainTabActivity. A failed configuration takes the same reset path.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.utilities.AppUtilities
import com.pelvirix.pelvirix.utilities.NotificationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities

/**
 * Nothing runs when this is called: it returns a lambda of type (String?, ParseException?) -> Unit
 * that captures the button, its original title and the progress bar, so any failure branch can put
 * them back as they were.
 */
internal fun LoginActivity.performLoginActions(
    button: Button,
    buttonTitle: String,
    indicator: ProgressBar
) = { role: String?, error: ParseException? ->
    if (error != null) {
        showAlert("We're Having Trouble Signing You In")
        button.text = buttonTitle
        indicator.visibility = View.INVISIBLE
        passwordField?.setText("")
        emailButton?.isEnabled = true
        classlinkButton?.isEnabled = true
        emailField?.isEnabled = true
        passwordField?.isEnabled = true
        // The logout result is ignored, so the form is usable again whether or not the logout
        // succeeds.
        WebUtilities.logoutCurrentUser(this) { }
    } else {
        val currentUser = WebUtilities.getCurrentUser()
        // A call without an error still fails here if the role is missing or no user is cached.
        if (role == null || currentUser == null) {
            showAlert("We're Having Trouble Signing You In")
            button.text = buttonTitle
            indicator.visibility = View.INVISIBLE
            passwordField?.setText("")
            emailButton?.isEnabled = true
            classlinkButton?.isEnabled = true
            emailField?.isEnabled = true
            passwordField?.isEnabled = true
            WebUtilities.logoutCurrentUser(this) { }
        } else {
            // The role is stored before configuration loads, and no failure branch below resets
            // it.
            AppDelegate.instance.userRole = role
            WebUtilities.setConfigurationForUser(this) { success ->
                if (success) {
                    AppDelegate.instance.setAnonymousState(false)
                    NotificationUtilities.updateNotificationInstallation(null)
                    // The stack is cleared before MainTabActivity starts, so the login screen is
                    // not left beneath it.
                    AppUtilities.clearApplicationStack(this)
                    val intent = Intent(this, MainTabActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                } else {
                    showAlert("We're Having Trouble Signing You In")
                    button.text = buttonTitle
                    indicator.visibility = View.INVISIBLE
                    passwordField?.setText("")
                    emailButton?.isEnabled = true
                    classlinkButton?.isEnabled = true
                    emailField?.isEnabled = true
                    passwordField?.isEnabled = true
                    WebUtilities.logoutCurrentUser(this) { }
                }
            }
        }
    }
}
