/*
 * Lists the assets passed in through the intent as cards, plus one trailing footer row that offers
 * to create a new asset under the searched identifier. onCreate reads the asset maps and the
 * identifier from the intent, then attaches the inner RecyclerViewAdapter, which reads those
 * fields together with the shared expandedRows list and imageCache. Each asset card is filled from
 * the per-type schema in the app configuration: a primary value, a secondary value, optional extra
 * fields and an optional image, each looked up through a "ref" path into the asset's "data" map.
 * editAsset opens AssetActivity for a given row and closes this screen. The back button asks for
 * confirmation; on yes, it asks the server to drop the assets marked new (for non-anonymous users)
 * and leaves.
 */
package com.pelvirix.pelvirix.components.asset

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.getPx
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder
import com.pelvirix.pelvirix.views.NewAssetFooterViewHolder

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssetSelectionActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    /**
     * Internal so the adapter's handleOnClick can pass it to TransitionManager.
     */
    internal var recyclerView: RecyclerView? = null
    private var adapter: RecyclerViewAdapter? = null
    /**
     * Set once in onCreate from the intent. Each map is read for "type", "data" and "identifier"
     * when a card is bound, and for "isNew" and "id" when cancelling.
     */
    internal var assetDataCollection: List<HashMap<String, Any?>>? = null
    /**
     * Identifier shown in the footer label, and the only entry of the map handed on when a new
     * asset is created.
     */
    internal var assetString: String? = null
    private var selectedAssetData: HashMap<String, Any?>? = null
    /**
     * Holds adapter positions, not asset ids. Binding reads it to choose line limits and whether
     * the extra fields show, and handleOnClick toggles entries in it.
     */
    internal var expandedRows = ArrayList<Int>()

    /**
     * Both typefaces are set in onCreate before the adapter is attached, so binding, which uses
     * them for the extra-field views, never reads them uninitialised.
     */
    lateinit var labelTypeface: Typeface
    lateinit var fieldTypeface: Typeface
    /**
     * With LruCache's default sizeOf each entry counts as one, so at most five bitmaps are kept.
     * Keys are image URLs after the http-to-https rewrite done during binding.
     */
    internal var imageCache: LruCache<String, Bitmap> = LruCache(5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_selection)

        // Views
        bgView = findViewById<View>(R.id.bg_view)
        navigationBar = findViewById<LinearLayout>(R.id.navigation_bar)
        backButtonContainer = findViewById<CardView>(R.id.back_button_container)
        titleLabel = findViewById<TextView>(R.id.title_label)
        backButton = findViewById<Button>(R.id.back_button)
        backIcon = findViewById<View>(R.id.back_icon)
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        // Listeners
        backButton?.setOnClickListener(this)
        // Font resources are wrapped with Typeface.NORMAL. The semibold font is used for the
        // extra-field labels and the medium font for their values.
        labelTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_semibold), Typeface.NORMAL)
        fieldTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_medium), Typeface.NORMAL)

        // Get items from intent
        assetDataCollection = intent.getExtras()?.get("assetDataCollection") as List<HashMap<String, Any?>>
        assetString = intent.getExtras()?.get("assetString") as String

        // Vertical and not reversed, so the footer row, being last, sits at the bottom of the
        // list.
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = linearLayoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    /**
     * Only the back button is registered with this listener in onCreate, so no other id reaches
     * here.
     */
    override fun onClick(v: View) {
        if(v.id == R.id.back_button) {
            backCancel()
        }
    }

    /**
     * Hides the keyboard and clears focus first so the dialog is not covered. Nothing is discarded
     * unless the user confirms.
     */
    private fun backCancel() {
        // Close Keyboard
        hideKeyboard(this)
        currentFocus?.clearFocus()

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle(resources.getString(R.string.app_name))
        builder.setMessage("Are You Sure You Want To Start Over?")
        // Collects the ids of entries whose "isNew" is exactly true and whose "id" is a string.
        // Entries without one of these are skipped silently, so the list may be empty.
        builder.setPositiveButton("Yes", { dialog, which ->
            // Get and clear temporary assets list
            var assetIds = ArrayList<String>()
            // The force unwrap relies on onCreate having set the collection, which its cast
            // guarantees.
            for(assetData in assetDataCollection!!) {
                if(assetData["isNew"] as? Boolean == true) {
                    val assetId  = assetData["id"] as? String
                    if(assetId != null) {
                        assetIds.add(assetId)
                    }
                }
            }

            // Anonymous users never trigger the server call, but back() runs in both cases,
            // straight after the call is issued and without waiting for its closure.
            if(!AppDelegate.instance.isAnonymous()) {
                WebUtilities.removeTemporaryAssetsWithParameters(this, assetIds, AssetSelectionActivityBackCancelClosure1x1)
            }
            back()
        })

        builder.setNegativeButton("No", AssetSelectionActivityBackCancelClosure2)

        val alert = builder.create()
        alert.show()
    }

    /**
     * A position at or past the end of the list, such as the footer's, gets a fresh map. For
     * example, with three assets, position 3 sends {"identifier": assetString}, while position 1
     * sends the second asset's own map.
     */
    internal fun editAsset(position: Int) {
        // Get asset data
        if(assetDataCollection != null && position < assetDataCollection!!.size) {
            selectedAssetData = assetDataCollection!![position]
        }
        else {
            selectedAssetData = HashMap()
            selectedAssetData?.put("identifier", assetString)
        }
        val intent = Intent(getApplicationContext(), AssetActivity::class.java)
        intent.putExtra("assetData", selectedAssetData)
        startActivity(intent)
        // This screen is finished, so returning from AssetActivity does not land back here. The
        // slide animation is applied after finish so it covers the switch.
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Replaces the exit animation set by the base class with a slide-down.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    /**
     * Also called through the base class, so every colour here is looked up by name each time
     * rather than stored.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()
        // Window.statusBarColor exists only from Lollipop, so older devices keep their default
        // status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))

        // mutate() gives this view its own drawable state, so the colour filter does not tint
        // other views that share the same drawable.
        var drawable = backButtonContainer?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "White"), null)

        drawable = backIcon?.background?.mutate()
        setColorFilter(drawable, getColorWithName(this, "DarkGrey"), null)

        // Rebinds every row so each holder runs its own setupColorsForView with the new colours.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Inner class, so it reads the activity's assetDataCollection, expandedRows, imageCache and
     * typefaces directly. The base adapter's setupEnumerateView returns only the view type when
     * enumerate is true and binds the holder when it is false.
     */
    inner class RecyclerViewAdapter() : BaseRecyclerViewAdapter(this@AssetSelectionActivity) {
        val activity = this@AssetSelectionActivity

        private var ASSET_VIEW: Int = 0
        private val NEW_ASSET_VIEW: Int = 1

        /**
         * Rows below the list size are asset cards, and the one row at the list size is the
         * footer. With three assets, positions 0 to 2 return ASSET_VIEW and position 3 returns
         * NEW_ASSET_VIEW.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            // Force unwraps the collection, even though getItemCount tolerates null.
            if(position < assetDataCollection!!.size) {
                if(enumerate) {
                return ASSET_VIEW
                }
                var holder = holder as AssetViewHolder

                holder.setupColorsForView(this@AssetSelectionActivity)

                // Listeners
                holder.editActionListener = AssetSelectionActivityRecyclerViewAdapterSetupEnumerateViewClosure(this, position)
                holder.bgView.setOnClickListener(AssetSelectionActivityRecyclerViewAdapterSetupEnumerateViewClosure2(this, position, holder))
                // Stock level is hidden on every asset card this screen binds.
                holder.stockLevelView.visibility = View.GONE

                var assetData: HashMap<String, Any?>? = null

                // Without a configuration, only colours and listeners are set, and the recycled
                // holder keeps whatever content it showed before.
                var configuration = AppDelegate.instance.getConfiguration()
                if(configuration != null) {
                    var searchSchema = configuration["search"]
                    // type_schemas maps an asset's "type" string to the schema that says which
                    // display name, fields and image to show.
                    var typeSchemas = searchSchema?.get("type_schemas") as Map<String, Any>
                    assetData = assetDataCollection!![position]

                    var assetTypeString: String = assetData.get("type") as String
                    var assetDetails = assetData.get("data") as Map<Any?, Any>

                    // Safe cast, so an asset whose type has no schema is left showing the recycled
                    // holder's old content.
                    var typeSchema = typeSchemas.get(assetTypeString) as? Map<String, Any>
                    if(typeSchema != null) {
                        // Set view properties
                        if(expandedRows.contains(position)) {
                            holder.primaryField.setMaxLines(Integer.MAX_VALUE);
                            holder.secondaryField.setMaxLines(Integer.MAX_VALUE);
                        }
                        else {
                            holder.primaryField.setMaxLines(1);
                            holder.secondaryField.setMaxLines(1);
                        }

                        // Set view content
                        val display  = typeSchema["display"] as String

                        val primaryMap  = typeSchema["primary"] as Map<String, Any>
                        val secondaryMap  = typeSchema["secondary"] as Map<String, Any>
                        val detailMap  = typeSchema["detail"] as Map<String, Any>
                        val imageMap  = detailMap["image"] as? Map<String, Any>
                        val fieldsArray  = detailMap["fields"] as List<Map<String, Any>>

                        val primaryLabel  = primaryMap["label"] as String
                        val primaryType  = primaryMap["type"] as String
                        var primaryStringValue = ""
                        // An "identifier" type reads the asset's top-level identifier. Any other
                        // type walks the schema's "ref" path inside "data".
                        var primaryValue = if(primaryType == "identifier") {
                            assetData.get("identifier") as String
                        }
                        else {
                            // Follow the ref path through nested maps; the last list or string found wins
                            var dict = assetDetails
                            var value: Any? = null
                            // A key that is missing, or holds neither a list, a string nor a map,
                            // is skipped and the walk stays at the same level. For example, ref
                            // ["location","name"] over {"location":{"name":"Shelf A"}} descends
                            // once, then yields "Shelf A".
                            for(ref in primaryMap["ref"] as List<String>) {
                                if(dict.get(ref) is List<*> || dict.get(ref) is String) {
                                    value = dict.get(ref) as Any
                                }
                                else if(dict.get(ref) is Map<*, *>) {
                                    dict = dict.get(ref) as Map<Any?, Any>
                                }
                            }
                            value
                        }

                        if(primaryValue != null) {
                            // Arrays become comma-separated text, so ["red","blue"] shows as "red,
                            // blue". A choice swaps a stored id for its display value, and an
                            // unmatched id is shown as is.
                            if(primaryType == "array") {
                                if((primaryValue as? List<String>) != null) {
                                    var primaryArrayValue = primaryValue as List<String>
                                    primaryStringValue = primaryArrayValue.joinToString(", ")
                                    primaryValue = primaryStringValue
                                }
                            }
                            else if(primaryType == "choice") {
                                var choices = primaryMap["choices"] as? List<Map<String, Any>>
                                var currentValue = primaryValue as? String
                                if(choices != null && currentValue != null) {
                                    for(variant in choices) {
                                        if(variant["id"] == currentValue) {
                                            primaryValue = variant["value"]
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // A path that found nothing shows as empty text rather than a stale
                            // value.
                            primaryValue = ""
                        }

                        val secondaryLabel  = secondaryMap["label"] as String
                        val secondaryType  = secondaryMap["type"] as String
                        var secondaryStringValue = ""
                        // Same resolution as the primary value, driven by the secondary schema.
                        var secondaryValue = if(secondaryType == "identifier") {
                            assetData.get("identifier") as String
                        }
                        else {
                            var dict = assetDetails
                            var value: Any? = null
                            for(ref in secondaryMap["ref"] as List<String>) {
                                if(dict.get(ref) is List<*> || dict.get(ref) is String) {
                                    value = dict.get(ref) as Any
                                }
                                else if(dict.get(ref) is Map<*, *>) {
                                    dict = dict.get(ref) as Map<Any?, Any>
                                }
                            }
                            value
                        }

                        if(secondaryValue != null) {
                            if(secondaryType == "array") {
                                if((secondaryValue as? List<String>) != null) {
                                    var secondaryArrayValue = secondaryValue as List<String>
                                    secondaryStringValue = secondaryArrayValue.joinToString(", ")
                                    secondaryValue = secondaryStringValue
                                }
                            }
                            else if(secondaryType == "choice") {
                                var choices = secondaryMap["choices"] as? List<Map<String, Any>>
                                var currentValue = secondaryValue as? String
                                if(choices != null && currentValue != null) {
                                    for(variant in choices) {
                                        if(variant["id"] == currentValue) {
                                            secondaryValue = variant["value"]
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            secondaryValue = ""
                        }

                        // The display name is padded with six spaces on each side.
                        holder.typeLabel.setText("      " + display + "      ")
                        holder.primaryLabel.setText(primaryLabel)
                        // Safe casts. A value that is still not a string, such as a list under a
                        // non-array type, gives setText(null), which shows empty text.
                        holder.primaryField.setText(primaryValue as? String)
                        holder.secondaryLabel.setText(secondaryLabel)
                        holder.secondaryField.setText(secondaryValue as? String)

                        // Holders are recycled, so views added for a previous asset are cleared
                        // before this asset's fields are added.
                        holder.additionalContainer.removeAllViews()
                        var labelColor: Int = getColorWithName(context, "SecondaryText")
                        var fieldColor: Int = getColorWithName(context, "PrimaryText")

                        // Each detail field is resolved the same way as the primary and secondary
                        // values.
                        for(fieldMap in fieldsArray) {
                            var label  = fieldMap["label"] as String
                            var type  = fieldMap["type"] as String
                            var value = if(type == "identifier") {
                                assetData.get("identifier") as String
                            }
                            else {
                                var dict = assetDetails
                                var value: Any? = null
                                for(ref in fieldMap["ref"] as List<String>) {
                                    if(dict.get(ref) is List<*> || dict.get(ref) is String) {
                                        value = dict.get(ref) as Any
                                    }
                                    else if(dict.get(ref) is Map<*, *>) {
                                        dict = dict.get(ref) as Map<Any?, Any>
                                    }
                                }
                                value
                            }

                            if(value != null) {
                                if(type == "array") {
                                    if((value as? List<String>) != null) {
                                        var arrayValue = value as List<String>
                                        var stringValue = arrayValue.joinToString(", ")
                                        value = stringValue
                                    }
                                }
                                else if(type == "choice") {
                                    var choices = fieldMap["choices"] as? List<Map<String, Any>>
                                    var currentValue = value as? String
                                    if(choices != null && currentValue != null) {
                                        for(variant in choices) {
                                            if(variant["id"] == currentValue) {
                                                value = variant["value"]
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                value = ""
                            }

                            // A hard cast, so every resolved detail value must be a string by this
                            // point.
                            var fieldValue = value as String

                            // Fields that resolve to empty text add neither a label nor a value
                            // view.
                            if(fieldValue != "") {
                                var labelView = TextView(this@AssetSelectionActivity)
                                labelView.typeface = this@AssetSelectionActivity.labelTypeface
                                labelView.setTextColor(labelColor)
                                labelView.textSize = 13f
                                labelView.text = label
                                var layoutParams = LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                // The label is offset getPx(14) below the previous pair, and its
                                // value getPx(1) below the label. The value spans the full width
                                // so long text wraps.
                                layoutParams.setMargins(0, getPx(14), 0, 0)
                                labelView.layoutParams = layoutParams
                                holder.additionalContainer.addView(labelView)

                                var fieldView = TextView(this@AssetSelectionActivity)
                                fieldView.typeface = this@AssetSelectionActivity.fieldTypeface
                                fieldView.setTextColor(fieldColor)
                                fieldView.textSize = 18f
                                fieldView.text = fieldValue
                                layoutParams = LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                layoutParams.setMargins(0, getPx(1), 0, 0)
                                fieldView.layoutParams = layoutParams
                                holder.additionalContainer.addView(fieldView)
                            }
                        }

                        // Extra fields show only on an expanded row whose schema lists fields. An
                        // expanded row whose fields are all empty still shows the empty container.
                        if(fieldsArray.size > 0) {
                            if(expandedRows.contains(position)) {
                                holder.additionalContainer.visibility = View.VISIBLE
                            }
                            else {
                                holder.additionalContainer.visibility = View.GONE
                            }
                        }
                        else {
                            holder.additionalContainer.visibility  = View.GONE
                        }

                        // Show image (the view's tag names the image it waits for, if any)
                        holder.imageView.tag = null
                        if(imageMap != null) {
                            // Passed to the launched closure together with the holder. It starts
                            // empty, so a path that yields no string leaves length 0 and hides the
                            // image.
                            var assetImageUrl = AtomicReference<String?>("")
                            var dict = assetDetails
                            var value: Any? = null
                            // Unlike value fields, the image path accepts only strings, and the
                            // last string found becomes the URL.
                            for(ref in imageMap["ref"] as List<String>) {
                                if(dict.get(ref) is String) {
                                    value = dict.get(ref) as Any
                                    assetImageUrl.set(value as String)
                                }
                                else if(dict.get(ref) is Map<*, *>) {
                                    dict = dict.get(ref) as Map<Any?, Any>
                                }
                            }
                            if(assetImageUrl.get()!!.length > 0) {
                                // The rewrite happens before the cache lookup, so http and https
                                // forms of one address share a single cache entry.
                                assetImageUrl.set(assetImageUrl.get()!!.replace("http://", "https://"))
                                var cachedBitmap = imageCache[assetImageUrl.get()!!]
                                // A cache hit is shown at once and leaves the tag null. A miss
                                // records the URL in the tag before loading starts on GlobalScope,
                                // so the tag names the image this holder is waiting for.
                                if(cachedBitmap != null) {
                                    holder.imageView.setImageBitmap(null)
                                    holder.imageView.setImageBitmap(cachedBitmap)
                                    holder.imageView.visibility = View.VISIBLE
                                }
                                else {
                                    holder.imageView.tag = assetImageUrl.get()
                                    GlobalScope.launch(block = AssetSelectionActivityRecyclerViewAdapterSetupEnumerateViewClosure3(this, assetImageUrl, holder))
                                }
                            }
                            else {
                                // Clears a bitmap left by an earlier asset on this recycled
                                // holder.
                                holder.imageView.setImageBitmap(null)
                                holder.imageView.visibility = View.GONE
                            }
                        }
                        else {
                            holder.imageView.setImageBitmap(null)
                            holder.imageView.visibility = View.GONE
                        }
                    }
                }
            }
            else {
                // Footer row: shows the searched identifier and sets its action listener for this
                // position.
                if(enumerate) {
                    return NEW_ASSET_VIEW
                }
                var holder = holder as NewAssetFooterViewHolder

                holder.setupColorsForView(this@AssetSelectionActivity)
                holder.label.setText("Create a New Asset with ID \"" + assetString + "\"")
                // Listeners
                holder.actionListener = AssetSelectionActivityRecyclerViewAdapterSetupEnumerateViewClosure4(this, position)
            }

            // Reached only when binding, with enumerate false, for either row kind. The enumerate
            // path has already returned the correct type.
            return NEW_ASSET_VIEW
        }

        /**
         * One row more than the asset count, for the footer. A null collection gives one row, the
         * footer alone.
         */
        override fun getItemCount(): Int {
            if(assetDataCollection != null) {
                return assetDataCollection!!.size + 1
            }
            else {
                return 1
            }
        }

        /**
         * Any view type other than ASSET_VIEW is inflated as the footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var holder: RecyclerView.ViewHolder
            val inflater = LayoutInflater.from(parent.context)

            if(viewType == ASSET_VIEW) {
                val view = inflater.inflate(R.layout.list_item_asset, parent, false)
                holder = AssetViewHolder(view)
            }
            else {
                val view = inflater.inflate(R.layout.list_item_new_asset_footer, parent, false)
                holder = NewAssetFooterViewHolder(view)
            }
            return holder
        }

        /**
         * Toggles the position in expandedRows and flips the extra-field container directly,
         * without rebinding. The transition then animates the resulting layout change across the
         * list.
         */
        internal fun handleOnClick(row: Int, holder: AssetViewHolder) {

            if(expandedRows.contains(row)) {
                expandedRows.removeAt(expandedRows.indexOf(row))
                holder.additionalContainer.visibility = View.GONE
            }
            else {
                expandedRows.add(row)
                holder.additionalContainer.visibility = View.VISIBLE
            }

            TransitionManager.beginDelayedTransition(recyclerView)
        }
    }
}
