package com.pelvirix.pelvirix.components.asset

import android.annotation.SuppressLint
import android.os.Handler
import android.view.View
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.utilities.WebUtilities

// MARK: - Save Asset Callback

class AssetActivitySaveAssetClosure(val activity: AssetActivity): (Boolean) -> Unit {
    // Set Up Success And Failure Views
    @SuppressLint("SetTextI18n")
    override fun invoke(success: Boolean) {
        if (success) { // Display Success View
            val assetIdentifier: String? = activity.assetData["identifier"] as? String
            // Only the text before the first comma is kept: "A12,B7" stores "A12"; an identifier
            // with no comma is stored whole.
            assetIdentifier?.let { AppDelegate.instance.setLastScannedAsset(it.split(",").first()) }

            // Add Last-Scanned Type To User Metadata
            WebUtilities.getCurrentUser()?.let {
                // Throws if "data" is missing or is not a HashMap.
                val userData: HashMap<String, Any?> = it.get("data") as HashMap<String, Any?>

                userData["last_scanned_type"] = activity.assetData["type"]

                // Stored back under "data" so the user record holds the updated map.
                it.put("data", userData)
            }

            activity.progressIndicator?.visibility = View.INVISIBLE // Hide Progress Indicator

            activity.saveButton?.text = "Successfully Saved" // Display Success View

            // Wait 2 Seconds After Showing Success View
            Handler().postDelayed(SaveAssetCompletionRunnable(this), 2000)
        } else { // Re-Enable UI And Display Failure Alert Dialog
            displayGeneralAlert(activity, "Whoops!", "We're Having Trouble Saving Your Asset. Please Try Again.")

            // Re-enabling these lets the user retry; the success branch leaves them as they were.
            activity.saveButton?.isEnabled = true
            activity.backButton?.isEnabled = true
            activity.optionsButton?.isEnabled = true

            activity.progressIndicator?.visibility = View.INVISIBLE // Hide Progress Indicator

            activity.saveButton?.text = activity.buttonTitle // Reset Save Button
        }
    }
}
