/*
 * Row callback that opens the activity's asset editor for the position captured when the row was
 * bound.
 */
package com.pelvirix.pelvirix.components.asset

class AssetSelectionActivityRecyclerViewAdapterSetupEnumerateViewClosure4(private val adapter: AssetSelectionActivity.RecyclerViewAdapter, private val position: Int) : () -> Unit {
    override fun invoke() {
        adapter.activity.editAsset(position)
    }
}
