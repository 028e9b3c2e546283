/*
 * Spinner item-selected callback that forwards each selection to the activity, tagged with the
 * adapter row position captured when the closure was built.
 */
package com.pelvirix.pelvirix.components.account

import android.view.View
import android.widget.AdapterView

class EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure2(
    private val adapter: EditProfileActivity.RecyclerViewAdapter, private val position: Int):
    (AdapterView<*>, View, Int, Long) -> Unit {

    override fun invoke(parent: AdapterView<*>, view: View, selectedPosition: Int, id: Long) {
        adapter.activity.spinnerSelectionDidChange(position, parent, view, selectedPosition, id)
    }
}
