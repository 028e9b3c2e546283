/*
 * Turns camera or gallery photos into bitmaps ready for upload. createImageFile gives the camera a
 * new, uniquely named file to write into. handleSamplingAndRotationBitmap opens the URI three
 * times: first for dimensions only, then to decode at a power-of-two reduced size, then to read
 * the EXIF orientation. It returns an upright bitmap, or null when a stream cannot be opened or an
 * IOException occurs.
 */
package com.pelvirix.pelvirix.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageUtilities {

    // Largest width/height kept from a camera photo
    private const val MAX_IMAGE_SIZE = 1024

    // A new empty file for the camera to write a photo into (shared through the FileProvider)
    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // Locale.US keeps the digits ASCII; createTempFile adds its own random part, so two photos
        // taken in the same second still get different names.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }

    // Decode the photo at uri scaled down to at most MAX_IMAGE_SIZE, turned upright per its EXIF orientation
    fun handleSamplingAndRotationBitmap(context: Context, uri: Uri): Bitmap? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // This bounds-only pass fills outWidth and outHeight without allocating pixels. A
            // fresh stream is opened for each pass because the first one has already been
            // consumed.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }

            options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE)
            options.inJustDecodeBounds = false
            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return null

            rotateImageIfRequired(context, bitmap, uri)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Keeps halving until both sides fit; for example, 4000x3000 halves twice to 1000x750 and
     * returns 4. An image already at most 1024 on each side returns 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        var height = options.outHeight
        var width = options.outWidth
        while (height > reqHeight || width > reqWidth) {
            inSampleSize *= 2
            height /= 2
            width /= 2
        }
        return inSampleSize
    }

    private fun rotateImageIfRequired(context: Context, bitmap: Bitmap, uri: Uri): Bitmap {
        val orientation = context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL

        // Only the three pure rotations are applied; normal, mirrored and unknown orientations
        // return the decoded bitmap unchanged.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }

        val matrix = Matrix()
        matrix.postRotate(degrees)
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may return the same instance, and recycling it then would free the very
        // bitmap being returned.
        if (rotated != bitmap) {
            bitmap.recycle()
        }
        return rotated
    }
}
