/*
 * Row click listener for the cart list. It passes the click to the adapter's handleOnClick with
 * the position and view holder stored when it was built, and ignores the clicked view.
 */
package com.pelvirix.pelvirix.components.purchase

import android.view.View

import com.pelvirix.pelvirix.views.CartAssetViewHolder

class CartActivityRecyclerViewAdapterSetupEnumerateViewClosure(private var adapter: CartActivity.RecyclerViewAdapter,
                                                               private var position: Int,
                                                               private var viewHolder: CartAssetViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.handleOnClick(position, viewHolder)
    }
}
