/*
 * Dialog button handler that only dismisses the dialog and changes nothing else.
 */
package com.pelvirix.pelvirix.components.purchase

import android.content.DialogInterface

object CartActivityHandleCartCheckoutClosure2: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
