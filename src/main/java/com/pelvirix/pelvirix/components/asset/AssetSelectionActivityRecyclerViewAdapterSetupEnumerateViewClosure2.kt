/*
 * Click listener for one asset row that hands the captured position and holder to the adapter's
 * handleOnClick. The position is fixed at bind time, so a row that later moves still reports the
 * old position.
 */
package com.pelvirix.pelvirix.components.asset

import android.view.View

import com.pelvirix.pelvirix.views.AssetViewHolder

class AssetSelectionActivityRecyclerViewAdapterSetupEnumerateViewClosure2(private val adapter: AssetSelectionActivity.RecyclerViewAdapter, private val position: Int, private val viewHolder: AssetViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.handleOnClick(position, viewHolder)
    }
}
