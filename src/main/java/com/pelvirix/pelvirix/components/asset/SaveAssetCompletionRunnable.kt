/*
 * Finishes a successful save by flagging the asset library for update, turning off the activity's
 * alert flag and navigating back.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.AppDelegate

// MARK: - Save Asset Completion Runnable

class SaveAssetCompletionRunnable(private val callback: AssetActivitySaveAssetClosure): Runnable {
    /**
     * Posted two seconds after the success view.
     */
    override fun run() {
        AppDelegate.instance.setShouldUpdateAssetLibrary(true)

        callback.activity.shouldAlert = false

        callback.activity.back()
    }
}
