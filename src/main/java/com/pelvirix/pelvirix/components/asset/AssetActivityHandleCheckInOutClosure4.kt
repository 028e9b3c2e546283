/*
 * Cancels the dialog when its button is pressed, regardless of id.
 */
package com.pelvirix.pelvirix.components.asset

import android.content.DialogInterface

object AssetActivityHandleCheckInOutClosure4: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
