/*
 * Moves input focus past this row's field by calling the adapter's focusNextField with the
 * activity's recycler view.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure18(private val adapter: AssetActivity.RecyclerViewAdapter,
                                                                           private val viewHolder: FieldViewHolder,
                                                                           private val position: Int) : () -> Unit {
    /**
     * The field is read from the view holder at call time, while the position was captured at
     * construction.
     */
    override fun invoke() {
        adapter.focusNextField(adapter.activity.recyclerView, viewHolder.field, position)
    }
}
