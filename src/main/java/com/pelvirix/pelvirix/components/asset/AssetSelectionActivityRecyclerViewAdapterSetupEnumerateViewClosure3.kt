/*
 * Suspending task that fetches one row's image from the URL in the shared AtomicReference, caches
 * the bitmap in the activity and binds it to the given holder. The URL is read again at each use,
 * so a change made meanwhile is what gets cached and compared. A null bitmap leaves both the cache
 * and the row as they were, and a null URL makes the String cast throw.
 */
package com.pelvirix.pelvirix.components.asset

import android.view.View

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

class AssetSelectionActivityRecyclerViewAdapterSetupEnumerateViewClosure3(private val adapter: AssetSelectionActivity.RecyclerViewAdapter,
                                                                          private val imageURL: AtomicReference<String?>,
                                                                          private val viewHolder: AssetViewHolder) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Downloads the image, caches it and shows it in the row on the UI thread
        WebUtilities.getImageFromUrl(imageURL.get() as String) { image, _ ->
            if (image != null) {
                // The image is cached even when the holder has moved to another row.
                adapter.activity.imageCache.put(imageURL.get() as String, image)
                // The callback may run off the main thread, and views may only be changed on it.
                adapter.activity.runOnUiThread {
                    // a holder recycled for another row meanwhile keeps that row's image
                    if (viewHolder.imageView.tag != imageURL.get()) return@runOnUiThread
                    viewHolder.imageView.setImageBitmap(null)
                    viewHolder.imageView.setImageBitmap(image)
                    viewHolder.imageView.visibility = View.VISIBLE
                }
            }
        }
    }
}
