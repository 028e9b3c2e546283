package com.pelvirix.pelvirix.utilities

import com.pelvirix.pelvirix.Constants
import java.util.regex.Pattern

object ValidationUtilities {

    // completionHandler(valid, exists): valid = a well-formed email address;
    // exists = an account other than the signed-in user's already uses it (asked of the server).
    fun validateEmail(email: String, completionHandler: (Boolean, Boolean) -> Unit) {
        val trimmed = email.trim()
        // Matching runs on the trimmed address. An invalid address never reaches the server and
        // reports exists = false.
        if (!Pattern.compile(Constants.emailRegex).matcher(trimmed).matches()) {
            completionHandler(false, false)
            return
        }

        // The signed-in user keeping their own email is not a clash
        val currentEmail = WebUtilities.getCurrentUser()?.getString("email")
        // The comparison ignores case, so changing only the letter case is not a clash and skips
        // the server call.
        if (currentEmail != null && currentEmail.equals(trimmed, ignoreCase = true)) {
            completionHandler(true, false)
            return
        }

        // The lookup error is dropped and only the exists flag is passed on.
        WebUtilities.checkEmailExists(trimmed) { exists, _ ->
            completionHandler(true, exists)
        }
    }

    // At least 8 characters with a number, an uppercase and a lowercase letter
    fun validatePassword(password: String): Boolean {
        return Pattern.compile(Constants.passRegex).matcher(password).matches()
    }
}
