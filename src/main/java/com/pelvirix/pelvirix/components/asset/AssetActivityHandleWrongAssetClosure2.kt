/*
 * Button handler that simply cancels the dialog, ignoring the id.
 */
package com.pelvirix.pelvirix.components.asset

import android.content.DialogInterface

object AssetActivityHandleWrongAssetClosure2: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
