/*
 * Coroutine body that downloads a cart row's image and stores the bitmap in the activity's image
 * cache under its URL. It then shows the bitmap in the row's image view on the UI thread. The URL
 * is read again from the shared AtomicReference each time it is used.
 */
package com.pelvirix.pelvirix.components.purchase

import android.view.View

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.CartAssetViewHolder

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

class CartActivityRecyclerViewAdapterSetupEnumerateViewClosure3(private val activity: CartActivity,
                                                                private val imageURL: AtomicReference<String?>,
                                                                private val viewHolder: CartAssetViewHolder) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The cast throws if the reference holds null, so the URL must be set before this runs. A
        // null bitmap leaves both the cache and the view unchanged.
        WebUtilities.getImageFromUrl(imageURL.get() as String, { bitmap, error ->
            if(bitmap != null) {
                // The bitmap is cached before the tag check, so it is stored even when the holder
                // now shows another row.
                activity.imageCache.put(imageURL.get() as String, bitmap)
                activity.runOnUiThread {
                    // a holder recycled for another row meanwhile keeps that row's image
                    if (viewHolder.imageView.tag != imageURL.get()) return@runOnUiThread
                    viewHolder.imageView.setImageBitmap(null)
                    viewHolder.imageView.setImageBitmap(bitmap)
                    viewHolder.imageView.visibility = View.VISIBLE
                }

            }
        })

    }
}
