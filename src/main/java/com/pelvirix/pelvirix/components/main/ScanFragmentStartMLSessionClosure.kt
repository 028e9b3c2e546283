/*
 * Camera preview callback that samples one frame in thirty and feeds it to ML Kit for barcode
 * scanning. When the fragment's ocrEnabled is set, it also runs text recognition on a centre crop
 * of the frame. The sampling state lives in the fragment: this callback reads and writes
 * frameCounter and reads shouldCaptureFrame. Each non-empty barcode value, and each filtered text
 * long enough, is passed to fragment.handleAssetEntry. Both recognizers run asynchronously, and
 * each is closed when its task completes.
 */
package com.pelvirix.pelvirix.components.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.view.Surface
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream

class ScanFragmentStartMLSessionClosure(
    private val fragment: ScanFragment,
    private val options: BarcodeScannerOptions,
) : Camera.PreviewCallback {
    /**
     * Runs for every preview frame; frames that are not sampled still reach the counter increment
     * at the end.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        //Scan Barcode every 30th Preview-Image:
        if (fragment.shouldCaptureFrame && fragment.frameCounter % 30 == 0) {
            // Resetting here lets the final increment make it 1, so frames 1 to 29 are skipped and
            // sampling resumes at 30.
            fragment.frameCounter = 0

            //CamRotation:
            val surfaceRotation = fragment.activity?.windowManager?.defaultDisplay?.rotation

            // Maps display rotation to the rotation ML Kit should apply to the raw frame, e.g.
            // portrait ROTATION_0 gives 90. A null or unknown rotation falls back to 0.
            val camRotation = when (surfaceRotation) {
                Surface.ROTATION_0 -> 90
                Surface.ROTATION_90 -> 0
                Surface.ROTATION_180 -> 270
                Surface.ROTATION_270 -> 180
                else -> 0
            }

            if (data != null) {
                // The preview size gives the dimensions of the NV21 buffer in data, which both
                // recognizers rely on.
                val parameters = camera!!.parameters
                val width = parameters.previewSize.width
                val height = parameters.previewSize.height

                // The raw buffer is passed unrotated; ML Kit applies camRotation itself.
                val inputImage = InputImage.fromByteArray(
                    data,
                    /* image width */width,
                    /* image height */height,
                    camRotation,
                    ImageFormat.NV21
                )


                //Barcode:
                val scanner = BarcodeScanning.getClient(options)

                // A new client is built for each sampled frame, and its result arrives on a
                // listener after this callback has returned.
                scanner.process(inputImage)
                    .addOnSuccessListener { barcodes ->
                        if (barcodes.size > 0) {
                            // Only the first detected barcode is used; any others in the frame are
                            // dropped.
                            val barcode = barcodes.get(0)

                            val value = barcode.displayValue

                            if (value != null && value.isNotEmpty()) {
                                // Checked again because the flag may have changed between sampling
                                // and the asynchronous result.
                                if (fragment.shouldCaptureFrame) {
                                    fragment.handleAssetEntry(value)
                                }
                            }
                        }

                    }
                    .addOnFailureListener {
                        // Failures are ignored
                    }
                    // One client per sampled frame: release its native detector once the frame is done
                    .addOnCompleteListener { scanner.close() }



                // OCR runs alongside the barcode scan, so one frame can lead to two
                // handleAssetEntry calls.
                if (fragment.ocrEnabled) {
                    //OCR:
                    val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

                    //Picture:
                    val image = YuvImage(data, parameters.previewFormat, width, height, null)
                    val out = ByteArrayOutputStream()

                    val imageRect = Rect(0, 0, width, height)

                    // BitmapFactory only reads encoded images, so the frame is first compressed to
                    // JPEG at quality 50 and then decoded.
                    image.compressToJpeg(imageRect, 50, out)

                    val imageBytes = out.toByteArray()

                    var bMap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                    //Rotation:
                    val matrix4Rotation = Matrix()
                    matrix4Rotation.postRotate(camRotation.toFloat())

                    // Rotating the pixels lets the crop use upright coordinates, and lets the
                    // cropped image go to ML Kit with rotation 0.
                    bMap = Bitmap.createBitmap(
                        bMap,
                        0,
                        0,
                        bMap.width,
                        bMap.height,
                        matrix4Rotation,
                        true
                    )

                    //Crop the center region for OCR:
                    val tempBitmapWidth = bMap.width.toDouble()
                    val tempBitmapHeight = bMap.height.toDouble()

                    //Crop:
                    val relevantWidth =
                        if (bMap.width < bMap.height) bMap.width.toDouble() / 1.1 else bMap.width.toDouble() / 2
                    // In portrait both sides scale from the width, so 480x640 gives about 436x192.
                    // In landscape 640x480 gives 320x123.
                    val relevantHeight =
                        if (bMap.width < bMap.height) bMap.width.toDouble() / 2.5 else bMap.width / 5.2


                    // The offsets centre the box: for 480x640 they come out as 21 and 224, and for
                    // 640x480 as 160 and 178.
                    val croppedBitmap = Bitmap.createBitmap(
                        bMap,
                        ((tempBitmapWidth - relevantWidth) / 2).toInt(),
                        ((tempBitmapHeight - relevantHeight) / 2).toInt(),
                        relevantWidth.toInt(),
                        relevantHeight.toInt()
                    )

                    // Rotation is 0 because the bitmap was already rotated above.
                    val inputImage = InputImage.fromBitmap(croppedBitmap, 0)

                    textRecognizer.process(inputImage).addOnSuccessListener { visionText ->
                        if (visionText != null) {
                            //Filter Symbols:
                            val filterText =
                                visionText.text.filter { it.isLetterOrDigit() }

                            // Needs at least six letters or digits after filtering, e.g. "AB-12
                            // 34" filters to "AB1234" and passes.
                            if (filterText != "" && filterText.length > 5) {
                                // Same re-check as for barcodes, since recognition finishes
                                // asynchronously.
                                if (fragment.shouldCaptureFrame) {
                                    fragment.handleAssetEntry(filterText)
                                }
                            }
                        }
                    }.addOnFailureListener {
                        // Failures are ignored
                    }.addOnCompleteListener { textRecognizer.close() }
                }
            }
        }
        // Counts every frame, sampled or not and even while capture is off, so sampling resumes
        // from wherever the count stands.
        fragment.frameCounter++
    }
}
