/*
 * Dialog button listener that cancels the dialog it belongs to, whichever button was pressed.
 */
package com.pelvirix.pelvirix.components.asset

import android.content.DialogInterface

object AssetSelectionActivityBackCancelClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { dialog.cancel() }
}
