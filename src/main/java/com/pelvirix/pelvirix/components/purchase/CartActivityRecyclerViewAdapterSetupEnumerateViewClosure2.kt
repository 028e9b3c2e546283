/*
 * Text-change callback for a cart row. It ignores the new text and calls the activity's
 * textFieldDidChange with the row's quantity field and the position stored when it was built.
 */
package com.pelvirix.pelvirix.components.purchase

import com.pelvirix.pelvirix.views.CartAssetViewHolder

class CartActivityRecyclerViewAdapterSetupEnumerateViewClosure2(private val activity: CartActivity,
                                                                private var viewHolder: CartAssetViewHolder,
                                                                private var position: Int) : (CharSequence) -> Unit {
    override fun invoke(text: CharSequence) {
        activity.textFieldDidChange(viewHolder.quantityField, position)
    }

}
