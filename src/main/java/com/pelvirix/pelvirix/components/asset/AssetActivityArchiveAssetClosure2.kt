/*
 * Closes the dialog by cancelling it when its button is tapped.
 */
package com.pelvirix.pelvirix.components.asset

import android.content.DialogInterface

// MARK: - Dialog Listeners

object AssetActivityArchiveAssetClosure2: DialogInterface.OnClickListener {
    /**
     * The button id is ignored, so every press cancels.
     */
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
