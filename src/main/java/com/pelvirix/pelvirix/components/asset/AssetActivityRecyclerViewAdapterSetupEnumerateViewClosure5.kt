package com.pelvirix.pelvirix.components.asset

/**
 * Callback that forwards an invocation, without arguments, to the host activity's
 * handleCheckInActivity method.
 */
internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure5(private val adapter: AssetActivity.RecyclerViewAdapter) : () -> Unit {
    override fun invoke() {
        adapter.activity.handleCheckInActivity()
    }
}
