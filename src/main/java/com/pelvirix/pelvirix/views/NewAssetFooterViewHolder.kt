/*
 * Wires up a list footer row that holds a card, an action button and a label. The button's tap
 * runs whatever callback is stored in the holder at that moment. Its colors are applied separately
 * when setupColorsForView is called.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class NewAssetFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val actionButton: Button = view.findViewById(R.id.action_button)
    val label: TextView = view.findViewById(R.id.label)
    /**
     * The tap handler reads this field on each tap, so the callback can be set or swapped after
     * binding; while it is null, taps do nothing.
     */
    var actionListener: (()->Unit)? = null
    
    init {
        actionButton.setOnClickListener { actionListener?.invoke() }
    }
    
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views loaded from the same background resource.
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)
        setColorFilter(actionButton.background?.mutate(), getColorWithName(context, "BrandPrimary"), null)
        
        label.setTextColor(getColorWithName(context, "White"))
    }
}
