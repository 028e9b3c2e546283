package com.pelvirix.pelvirix

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.kittinunf.fuel.Fuel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.util.TimeZone

//--------------------------------------
// Keyboard and alerts
//--------------------------------------

// Hide the soft keyboard of the activity's focused view
fun hideKeyboard(activity: Activity) {
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With nothing focused, a new unattached View is used instead, so the call below always gets a
    // view.
    val view = activity.currentFocus ?: View(activity)
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun hideKeyboard(fragment: Fragment) {
    // Does nothing once the fragment is no longer attached to an activity.
    val activity = fragment.activity ?: return
    hideKeyboard(activity)
}

// A simple alert with an OK button
fun displayGeneralAlert(context: Context, title: String?, message: String?) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setPositiveButton("OK") { dialog, _ ->
        dialog.dismiss()
    }
    builder.create().show()
}

//--------------------------------------
// Measurements
//--------------------------------------

// Density-independent pixels to pixels
fun getPx(value: Number): Int {
    // Uses the system display metrics rather than an activity's. The result is truncated, e.g.
    // 10dp at density 2.625 gives 26.
    return (value.toFloat() * Resources.getSystem().displayMetrics.density).toInt()
}

//--------------------------------------
// Strings
//--------------------------------------

// The decoded value of a query string parameter of a URL, or null when it is absent
fun getQueryStringParameter(url: String, name: String): String? {
    // Only the text between the first '?' and the next '#' is searched, e.g. "a?x=1&y=%20#z" gives
    // x = "1" and y = " ".
    val query = url.substringAfter('?', "").substringBefore('#')
    if (query.isEmpty()) {
        return null
    }
    // Keys and values are URL-decoded ('+' becomes a space). The first matching key wins, and a
    // key without '=' gives an empty string.
    for (pair in query.split('&')) {
        val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
        if (key == name) {
            return URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }
    return null
}

// The device's time zone identifier, e.g. "America/New_York"
fun generateTimezoneString(): String? {
    return TimeZone.getDefault()?.id
}

// The app version as shown to the user and sent to the server
fun getAppVersionName(context: Context): String {
    return try {
        // A null versionName and a failed package lookup both give an empty string.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}

//--------------------------------------
// Profile image cache
//--------------------------------------

private fun profileImageFile(context: Context): File {
    return File(context.filesDir, Constants.profileImageName)
}

private fun notifyProfileImageUpdated(context: Context) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Constants.updateUserAvatarNotification))
}

// Download the user's profile image, cache it and tell the screens showing the avatar
fun downloadProfileImage(context: Context, url: String) {
    // The application context is kept because the response arrives later, possibly after the
    // calling screen is gone.
    val appContext = context.applicationContext
    Fuel.get(url).response { _, _, result ->
        result.fold({ data ->
            if (data.isNotEmpty()) {
                try {
                    profileImageFile(appContext).writeBytes(data)
                    notifyProfileImageUpdated(appContext)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }, { error ->
            error.printStackTrace()
        })
    }
}

fun getCachedProfileImage(context: Context): Bitmap? {
    val file = profileImageFile(context)
    if (!file.exists()) {
        return null
    }
    // Still null if the file exists but can't be decoded as an image.
    return BitmapFactory.decodeFile(file.absolutePath)
}

fun removeCachedProfilePhoto(context: Context) {
    val file = profileImageFile(context)
    if (file.exists()) {
        file.delete()
    }
}

// Cache a new profile image (e.g. after it was uploaded) and tell the screens showing the avatar
fun cachePhotoData(context: Context, bitmap: Bitmap) {
    try {
        // Overwrites the file that downloadProfileImage writes. Quality 100 asks for the least
        // JPEG loss.
        FileOutputStream(profileImageFile(context)).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }
        notifyProfileImageUpdated(context.applicationContext)
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

// Write an image to a temporary JPEG file (for upload)
fun saveTemporaryFile(context: Context, bitmap: Bitmap): File? {
    // The file name is always the same, so each call replaces the previous temporary image.
    val file = File(context.cacheDir, Constants.temporaryImageName)
    return try {
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }
        file
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}
