/*
 * Dialog button listener that cancels its dialog, whichever button was pressed.
 */
package com.pelvirix.pelvirix.components.main

import android.content.DialogInterface

object ScanFragmentHandleLeftButtonClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dlg: DialogInterface, which: Int) {
        dlg.cancel()
    }
}
