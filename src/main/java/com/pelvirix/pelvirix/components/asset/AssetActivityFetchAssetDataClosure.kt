/*
 * Copies a fetched response into the activity, clears its loading flag, then sets up the asset
 * schema on the UI thread.
 */
package com.pelvirix.pelvirix.components.asset

// MARK: - Fetch Asset Data Callback

class AssetActivityFetchAssetDataClosure(val activity: AssetActivity): (Map<String, Any?>?) -> Unit {
    override fun invoke(response: Map<String, Any?>?) {
        // A null response leaves the existing asset data in place.
        if (response != null) {
            activity.assetData = HashMap(response)
        }

        activity.isLoading = false

        activity.runOnUiThread(FetchAssetDataRunnable(this))
    }
}
