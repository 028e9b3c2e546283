/*
 * Holds the views of one asset card in a RecyclerView: an image, a type badge, two label and value
 * pairs, a stock level block and an edit button. All views are looked up once when the holder is
 * built. The init block clips the image and sends edit button clicks to editActionListener.
 * setupColorsForView only sets colours, so it can run again on each bind.
 */
package com.pelvirix.pelvirix.views

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class AssetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bgView: CardView = view.findViewById(R.id.bg_view)
    val imageView: ImageView = view.findViewById(R.id.image_view)
    val additionalContainer: LinearLayout = view.findViewById(R.id.additional_container)
    val editAssetIcon: View = view.findViewById(R.id.edit_asset_icon)
    val typeLabel: TextView = view.findViewById(R.id.type_label)
    val editAssetLabel: TextView = view.findViewById(R.id.edit_asset_label)
    val editAssetButton: Button = view.findViewById(R.id.edit_asset_button)
    val primaryLabel: TextView = view.findViewById(R.id.parameter_1_label)
    val secondaryLabel: TextView = view.findViewById(R.id.parameter_2_label)
    val primaryField: TextView = view.findViewById(R.id.parameter_1_field)
    val secondaryField: TextView = view.findViewById(R.id.parameter_2_field)
    val stockLevelDiffView: RelativeLayout = view.findViewById(R.id.stock_level_diff_view)
    val stockLevelView: LinearLayout = view.findViewById(R.id.stock_level_container)
    val stockLevelLabel: TextView = view.findViewById(R.id.stock_level_label)
    val stockLevelDiffLabel: TextView = view.findViewById(R.id.stock_level_diff_field)
    val stockLevelField: TextView = view.findViewById(R.id.stock_level_field)
    val stockLevelProgressBar: ProgressBar = view.findViewById(R.id.stock_level_progress_bar)
    /**
     * Read on every click, so the adapter can set or replace it after construction; while it is
     * null, taps on the edit button are ignored.
     */
    var editActionListener: (() -> Unit)? = null

    fun setupColorsForView(context: Context) {
        bgView.setCardBackgroundColor(getColorWithName(context, "FieldBackground"))
        // mutate keeps the card's background tint from spreading to other views that share the
        // same drawable.
        setColorFilter(bgView.background?.mutate(), getColorWithName(context, "FieldBackground"), null)

        // The badge background gets the brand colour and its text gets the background colour,
        // which inverts the usual scheme so the type stands out.
        setColorFilter(typeLabel.background?.mutate(), getColorWithName(context, "BrandPrimary"), null)
        typeLabel.setTextColor(getColorWithName(context, "PrimaryBackground"))

        primaryLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        primaryField.setTextColor(getColorWithName(context, "PrimaryText"))
        secondaryLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        secondaryField.setTextColor(getColorWithName(context, "PrimaryText"))

        stockLevelLabel.setTextColor(getColorWithName(context, "SecondaryText"))
        stockLevelField.setTextColor(getColorWithName(context, "PrimaryText"))
        // The stock difference text is always white, whatever the theme.
        stockLevelDiffLabel.setTextColor(getColorWithName(context, "White"))
    }

    /**
     * Runs after the property initialisers, so imageView and editAssetButton are already bound
     * here, even though this block comes after setupColorsForView.
     */
    init {
        //Clipping the image view to its outline on devices 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clipping follows the view's outline, which normally comes from its background shape,
            // so corners of that shape also crop the image.
            imageView.clipToOutline = true
        }

        editAssetButton.setOnClickListener {
            editActionListener?.invoke()
        }
    }
}
