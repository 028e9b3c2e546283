/*
 * Suspending job that downloads the bitmap at the URL held in the shared reference, caches it in
 * the activity under that URL, then shows it in the row's image view.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ImageFieldViewHolder
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure11(private val adapter: AssetActivity.RecyclerViewAdapter, private val imageURL: AtomicReference<String?>, private val viewHolder: ImageFieldViewHolder) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // When the download yields no bitmap, nothing is cached or displayed.
            WebUtilities.getImageFromUrl((imageURL.get() as String)) { result, error ->
                result?.let {bmp ->
                    adapter.activity.imageCache.put(imageURL.get() as String, bmp)
                    // View changes are posted to the UI thread because Android views must be
                    // updated from the main thread.
                    adapter.activity.runOnUiThread {
                        viewHolder.imageView.setImageBitmap(null)
                        viewHolder.imageView.setImageBitmap(bmp)
                    }
                }
            }
        }
}
