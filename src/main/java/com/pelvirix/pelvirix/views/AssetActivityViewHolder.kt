/*
 * Holds the views of one asset activity row in a RecyclerView and colours them from named theme
 * colours. Every view is looked up once, when the holder is built, so setupColorsForView only
 * restyles them and can be called on each bind. Each id must exist in the row layout, because a
 * missing view fails on its non-null field when the holder is created.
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

class AssetActivityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val divider1: View = view.findViewById(R.id.divider_1)
    val divider2: View = view.findViewById(R.id.divider_2)
    val actionLabel: TextView = view.findViewById(R.id.action_label)
    val userLabel: TextView = view.findViewById(R.id.user_label)
    val dateLabel: TextView = view.findViewById(R.id.date_label)
    val actionField: TextView = view.findViewById(R.id.action_field)
    val userField: TextView = view.findViewById(R.id.user_field)
    val dateField: TextView = view.findViewById(R.id.date_field)

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        // mutate gives this background its own drawable state, so the filter does not tint other
        // views that share it; the safe call skips a missing background.
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)

        // Labels use the secondary text colour and the matching fields use the primary one, so
        // values stand out.
        actionLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        userLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        dateLabel.setTextColor(getColorWithName(context, "SecondaryText"))

        actionField.setTextColor(getColorWithName(context, "PrimaryText"))
        userField.setTextColor(getColorWithName(context, "PrimaryText"))
        dateField.setTextColor(getColorWithName(context, "PrimaryText"))

        divider1.setBackgroundColor(getColorWithName(context, "FieldPlaceholder"))
        divider2.setBackgroundColor(getColorWithName(context, "FieldPlaceholder"))
        // The dividers use the placeholder colour at 30% opacity, so they draw fainter than the
        // text.
        divider1.alpha = 0.3F
        divider2.alpha = 0.3F
    }
}
