/*
 * Callback that asks the adapter to move focus on from one row's field, passing the activity's
 * recycler view, that field and the captured row position.
 */
package com.pelvirix.pelvirix.components.account

import com.pelvirix.pelvirix.views.FieldViewHolder
import java.util.concurrent.atomic.AtomicReference

class EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure4(
    private val adapter: EditProfileActivity.RecyclerViewAdapter, private val viewHolder: AtomicReference<FieldViewHolder?>, private val position: Int) : () -> Unit {

    override fun invoke() {
        adapter.focusNextField(adapter.activity.recyclerView, (viewHolder.get() as FieldViewHolder).field, position)
    }
}
