/*
 * Holds a RecyclerView row showing an image inside a card, and tints only the card with the
 * FieldBackground color, leaving the image untouched.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName

class ImageFieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The !! lookups throw during construction if the layout lacks bg_view or image_view.
     */
    val bgView = view.findViewById<CardView>(R.id.bg_view)!!
    val imageView = view.findViewById<ImageView>(R.id.image_view)!!

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
    }
}
