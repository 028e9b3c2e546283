/*
 * Reports text edits in a row's field to the activity with the captured view holder's field and
 * row position.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.views.FieldViewHolder

// MARK: - TextWatcher

class AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure9(private val adapter: AssetActivity.RecyclerViewAdapter, private val viewHolder: FieldViewHolder, private val rowPosition: Int) : (CharSequence) -> Unit {
    override fun invoke(text: CharSequence) {
        // The changed text itself is not passed on.
        adapter.activity.textFieldDidChange(viewHolder.field, rowPosition)
    }
}
