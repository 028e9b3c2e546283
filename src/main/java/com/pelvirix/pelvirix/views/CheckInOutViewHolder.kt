/*
 * Holds the views of one check-in/out card and forwards taps on its two buttons to callbacks
 * assigned by the owner. The action button calls actionListener and the asset activity button
 * calls activityListener. Both are read at tap time, so they can be replaced on each bind, and a
 * tap does nothing while the matching callback is null. setupColorsForView paints the labels,
 * fields, dividers and action button from named colors.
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

class CheckInOutViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val divider1: View = view.findViewById(R.id.divider_1)
    val divider2: View = view.findViewById(R.id.divider_2)
    val statusLabel: TextView = view.findViewById(R.id.status_label)
    val nameLabel: TextView = view.findViewById(R.id.name_label)
    val dateLabel: TextView = view.findViewById(R.id.date_label)
    val actionLabel: TextView = view.findViewById(R.id.action_label)
    val statusField: TextView = view.findViewById(R.id.status_field)
    val nameField: TextView = view.findViewById(R.id.name_field)
    val dateField: TextView = view.findViewById(R.id.date_field)
    val actionButton: Button = view.findViewById(R.id.action_button)
    val assetActivityButton: Button = view.findViewById(R.id.asset_activity_button)

    /**
     * Both callbacks are invoked with no arguments, so any row data a callback needs must be
     * captured when it is assigned.
     */
    var actionListener: (() -> Unit)? = null
    var activityListener: (() -> Unit)? = null

    init {
        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                actionListener?.invoke()
            }

        })
        assetActivityButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                activityListener?.invoke()
            }
        })
    }

    /**
     * Backgrounds are mutate()d before tinting so that other views sharing the same drawable are
     * not recolored.
     */
    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)

        setColorFilter(actionButton.background?.mutate(), getColorWithName(context, "BrandPrimary"), null)
        actionLabel.setTextColor(getColorWithName(context, "White"))
        assetActivityButton.setTextColor(getColorWithName(context, "FieldPlaceholder"))

        statusLabel.setTextColor(getColorWithName(context, "FieldPlaceholder"))
        nameLabel.setTextColor(getColorWithName(context, "FieldPlaceholder"))
        dateLabel.setTextColor(getColorWithName(context, "FieldPlaceholder"))

        statusField.setTextColor(getColorWithName(context, "PrimaryText"))
        nameField.setTextColor(getColorWithName(context, "PrimaryText"))
        dateField.setTextColor(getColorWithName(context, "PrimaryText"))

        divider1.setBackgroundColor(getColorWithName(context, "FieldPlaceholder"))
        divider2.setBackgroundColor(getColorWithName(context, "FieldPlaceholder"))
        // The dividers use the placeholder color at 30% opacity, which makes them fainter than the
        // labels drawn in the same color.
        divider1.alpha = 0.3f
        divider2.alpha = 0.3f
    }
}
