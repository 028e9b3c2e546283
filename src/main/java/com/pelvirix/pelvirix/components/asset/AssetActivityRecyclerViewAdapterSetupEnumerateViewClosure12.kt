/*
 * Spinner selection listener for one row that passes the activity the selection, the row position
 * and the row's index measured past a shared offset and a fixed check-in offset.
 */
package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView
import java.util.concurrent.atomic.AtomicReference

internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure12(private val adapter: AssetActivity.RecyclerViewAdapter,
                                                                           private val position: Int,
                                                                           private val offset: AtomicReference<Int?>,
                                                                           private val checkInOffset: Int) : (AdapterView<*>, View, Int, Long) -> Unit {
    override fun invoke(parent: AdapterView<*>, view: View, selectedPosition: Int, id: Long) {
            // Example: position 7, offset 2, checkInOffset 1 gives index 4. The offset is read
            // when the listener fires, so later changes to it apply.
            adapter.activity.spinnerSelectionDidChange(this.position, this.position - offset.get()!! - checkInOffset, parent, view, selectedPosition, id)
    }
}
