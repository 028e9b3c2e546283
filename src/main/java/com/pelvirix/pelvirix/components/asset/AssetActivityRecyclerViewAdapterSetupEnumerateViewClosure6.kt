/*
 * Row text listener that calls the activity's textFieldDidChange with the view holder's field and
 * the row position whenever it is invoked.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

internal class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure6(private val adapter: AssetActivity.RecyclerViewAdapter,
                                                                          private val viewHolder: FieldViewHolder,
                                                                          private val position: Int) : (CharSequence) -> Unit {
    /**
     * The received CharSequence is ignored; the activity is given the field and position instead.
     */
    override fun invoke(text: CharSequence) {
        adapter.activity.textFieldDidChange(viewHolder.field, position)
    }
}
