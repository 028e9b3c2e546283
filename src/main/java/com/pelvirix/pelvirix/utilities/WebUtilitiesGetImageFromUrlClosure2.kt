/*
 * Decodes downloaded bytes into a bitmap and passes it to the caller together with any download
 * error.
 */
package com.pelvirix.pelvirix.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result

internal class WebUtilitiesGetImageFromUrlClosure2(private val completion: (Bitmap?, FuelError?) -> Unit) : (Result<ByteArray, FuelError>) -> Unit {
    override fun invoke(result: Result<ByteArray, FuelError>) {
        val (data, error) = result
        // The image stays null when the payload is missing or decoding throws. BitmapFactory also
        // returns null for bytes it cannot decode, so callers must check the bitmap even when the
        // error is null.
        var image: Bitmap? = null
        if (data != null) {
            try {
                image = BitmapFactory.decodeByteArray(data, 0, data.size)
            } catch (e: Exception) {
                // Ignore
            }
        }
        completion(image, error)
    }
}
