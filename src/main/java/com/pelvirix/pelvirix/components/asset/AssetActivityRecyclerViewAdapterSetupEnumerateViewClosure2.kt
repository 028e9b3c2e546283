package com.pelvirix.pelvirix.components.asset

/**
 * Callback that lowers the host activity's stock level by one when invoked.
 */
internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure2(private val adapter: AssetActivity.RecyclerViewAdapter) : () -> Unit {
    override fun invoke() {
        adapter.activity.incrementStockLevel(-1)
    }
}
