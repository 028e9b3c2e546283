/*
 * Text-change callback for one field row that reports the holder's field and the captured row
 * position to the activity; the changed text itself is not passed on.
 */
package com.pelvirix.pelvirix.components.account

import com.pelvirix.pelvirix.views.FieldViewHolder
import java.util.concurrent.atomic.AtomicReference

class EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure3(
    private val adapter: EditProfileActivity.RecyclerViewAdapter, private val viewHolder: AtomicReference<FieldViewHolder?>, private val position: Int): (CharSequence) -> Unit {

    override fun invoke(charSequence: CharSequence) {
        // The holder is read from the shared reference each time the text changes, not when the
        // closure is built.
        adapter.activity.textFieldDidChange((viewHolder.get() as FieldViewHolder).field, position)

    }
}
