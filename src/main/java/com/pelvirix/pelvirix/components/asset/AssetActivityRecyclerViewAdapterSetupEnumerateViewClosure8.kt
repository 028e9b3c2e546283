/*
 * Forwards a spinner selection made inside one row to the activity, tagging it with the row
 * position captured when the listener was built.
 */
package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView

// MARK: - OnItemSelectedListener

class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure8(private val adapter: AssetActivity.RecyclerViewAdapter, private val rowPosition: Int):
        (AdapterView<*>, View, Int, Long) -> Unit {

    override fun invoke(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
        // INVALID_POSITION fills the second index, followed by the spinner's view, position and
        // id.
        adapter.activity.spinnerSelectionDidChange(rowPosition, AdapterView.INVALID_POSITION, parentView, selectedItemView, position, id)
    }
}
