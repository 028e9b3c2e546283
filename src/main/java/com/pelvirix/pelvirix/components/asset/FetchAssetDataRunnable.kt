package com.pelvirix.pelvirix.components.asset

// MARK: - Fetch Asset Data Runnable

class FetchAssetDataRunnable(private val callback: AssetActivityFetchAssetDataClosure): Runnable {
    /**
     * The fetch callback posts this through runOnUiThread, so setup runs there.
     */
    override fun run() = callback.activity.setUpAssetSchema()
}
