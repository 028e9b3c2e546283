package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ImageFieldViewHolder
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure11(private val adapter: AssetActivity.RecyclerViewAdapter, private val displayData: AtomicReference<String?>, private val viewHolder: ImageFieldViewHolder) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            WebUtilities.getImageFromUrl((displayData.get() as String)) { result, error ->
                result?.let {bmp ->
                    adapter.activity.imageCache.put(displayData.get() as String, bmp)
                    adapter.activity.runOnUiThread {
                        viewHolder.imageView.setImageBitmap(null)
                        viewHolder.imageView.setImageBitmap(bmp)
                    }
                }
            }
        }
}
