/*
 * Wires up a list row that shows a field label and a value, with increment and decrement buttons.
 * Each button's tap runs its own replaceable callback. The row does not change the value itself,
 * so the owner of the callbacks must update valueLabel. Colors are applied when setupColorsForView
 * is called with a Context.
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

class NumericLevelWidgetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val incrementButton: Button = view.findViewById(R.id.increment_button)
    val decrementButton: Button = view.findViewById(R.id.decrement_button)
    val incrementIcon: View = view.findViewById(R.id.increment_icon)
    val decrementIcon: View = view.findViewById(R.id.decrement_icon)
    val fieldLabel: TextView = view.findViewById(R.id.field_label)
    val valueLabel: TextView = view.findViewById(R.id.value_label)
    /**
     * The click handlers set in init read these fields on each tap, so they can be assigned after
     * construction; a null field makes its button inert.
     */
    var incrementListener: (()->Unit)? = null
    var decrementListener: (()->Unit)? = null
    
    init {
        incrementButton.setOnClickListener { incrementListener?.invoke() }
        decrementButton.setOnClickListener { decrementListener?.invoke() }
    }
    
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "BrandPrimary"))
        fieldLabel.setTextColor(getColorWithName(context, "White"))
        valueLabel.setTextColor(getColorWithName(context, "White"))
        // The icons' backgrounds are tinted rather than the buttons, so both glyphs turn White on
        // the BrandPrimary card; mutate() keeps that tint off other users of the drawable.
        setColorFilter(incrementIcon.background?.mutate(), getColorWithName(context, "White"), null)
        setColorFilter(decrementIcon.background?.mutate(), getColorWithName(context, "White"), null)
    }
}
