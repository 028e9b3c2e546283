/*
 * Holds the delete button of an asset list footer and passes its clicks to a callback that can be
 * replaced.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

class AssetFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val deleteButton: Button = view.findViewById(R.id.delete_button)
    /**
     * Read when a click happens, so it can be set after construction; while it is null, clicks do
     * nothing.
     */
    var actionListener: (() -> Unit)? = null

    init {
        deleteButton.setOnClickListener {
            actionListener?.invoke()
        }
    }

    fun setupColorsForView(context: Context) {
        deleteButton.setTextColor(getColorWithName(context, "FieldPlaceholder"))
    }
}
