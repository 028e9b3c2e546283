/*
 * Holds a button-only row of a RecyclerView, colours its card with the brand colour and white
 * text, and sends button clicks to actionListener.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

class ButtonWidgetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val actionButton: Button = view.findViewById(R.id.action_button)
    /**
     * Looked up on each click, so it can be set after the holder is created; while it is null,
     * clicks are ignored.
     */
    var actionListener: (() -> Unit)? = null

    init {
        actionButton.setOnClickListener {
            actionListener?.invoke()
        }
    }

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "BrandPrimary"))
        actionButton.setTextColor(getColorWithName(context, "White"))
    }
}
