package com.pelvirix.pelvirix.components.settings

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback

/**
 * Callback that refetches the ParseUser object once the contact preferences are saved
 * @param currentUser The ParseUser object that was saved
 */
internal class NotificationSettingsActivityUpdateContactPreferencesClosure(private val currentUser: ParseUser): SaveCallback {
    override fun done(e: ParseException?) {
        // Runs whether or not the save failed; the fetched user and any fetch error are ignored.
        currentUser.fetchInBackground(GetCallback<ParseUser> { user: ParseUser, _: ParseException? -> })
    }
}
