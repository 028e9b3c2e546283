/*
 * Holds the views of a selectable option row: a card with primary and detail labels and a check
 * icon. The holder has no click wiring or selection state of its own. A caller must show or hide
 * checkIcon and call setupColorsForView to theme it.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val primaryLabel: TextView = view.findViewById(R.id.primary_label)
    val detailLabel: TextView = view.findViewById(R.id.detail_label)
    val checkIcon: View = view.findViewById(R.id.check_icon)
    
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)
        primaryLabel.setTextColor(getColorWithName(context, "PrimaryText"))
        detailLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        // The check icon shares SecondaryText with the detail label, so both change together if
        // that named color changes.
        setColorFilter(checkIcon.background?.mutate(), getColorWithName(context, "SecondaryText"), null)
    }
}
