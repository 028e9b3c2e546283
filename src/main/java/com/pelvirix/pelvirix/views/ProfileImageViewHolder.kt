/*
 * Holds the views of a profile image row: a card backdrop, the image, a label for an initial and
 * an edit button. The holder attaches no listener to editButton, so taps must be wired by its
 * owner. setupColorsForView paints the backdrop and image background in one decoration color.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class ProfileImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var profileImageBg: CardView
    var profileImageView: ImageView
    var initialLabel: TextView
    var editButton: Button
    
    /**
     * The views are looked up once here, so the row layout must contain all four ids.
     */
    init {
        profileImageBg = view.findViewById(R.id.profile_image_bg)
        profileImageView = view.findViewById(R.id.profile_image_view)
        initialLabel = view.findViewById(R.id.initial_label)
        editButton = view.findViewById(R.id.edit_image_button)
    }
    
    fun setupColorsForView(context: Context) {
        profileImageBg?.setCardBackgroundColor(getColorWithName(context, "PrimaryDecoration"))
        profileImageView.setBackgroundColor(getColorWithName(context, "PrimaryDecoration"))
        // Tinting the card's mutated background as well keeps the card's shape in the same
        // PrimaryDecoration color as the image behind the picture.
        setColorFilter(profileImageBg.background?.mutate(), getColorWithName(context, "PrimaryDecoration"), null)
        initialLabel.setTextColor(getColorWithName(context, "BrandPrimary"))
        editButton.setTextColor(getColorWithName(context, "PrimaryBackground"))
    }
}
