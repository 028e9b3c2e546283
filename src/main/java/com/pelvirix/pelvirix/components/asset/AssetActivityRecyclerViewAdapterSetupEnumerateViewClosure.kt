/*
 * Callback that raises the host activity's stock level by one when invoked.
 */
package com.pelvirix.pelvirix.components.asset

internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure(private val adapter: AssetActivity.RecyclerViewAdapter) : () -> Unit {
    override fun invoke() {
        adapter.activity.incrementStockLevel(1)
    }
}
