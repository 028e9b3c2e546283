/*
 * Adapts a url-only upload result to a url/error handler: a non-empty url passes through, while a
 * null or empty url gives null for both arguments.
 */
package com.pelvirix.pelvirix.components.account

class EditProfileActivityUploadProfileImageClosure(private val completionHandler: (url: String?, error: String?) -> Unit): (String?) -> Unit {

    override fun invoke(url: String?) {
        if (url != null && url.isNotEmpty()) {
            completionHandler(url, null)
        } else {
            completionHandler(null, null)
        }
    }
}
