/*
 * Spinner selection listener for one row. It passes the captured row position and a fixed -2, in
 * place of a computed index, to the activity.
 */
package com.pelvirix.pelvirix.components.asset

import android.view.View
import android.widget.AdapterView

internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure19(private val adapter: AssetActivity.RecyclerViewAdapter, private val position: Int) : (AdapterView<*>, View, Int, Long) -> Unit {
    override fun invoke(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        adapter.activity.spinnerSelectionDidChange(position, -2, parent, view, pos, id)
    }
}
