/*
 * Shows the user's active cart as a vertical list with one row per asset plus a trailing footer,
 * and lets the user edit quantities and check out. fetchCurrentCart loads the asset list into
 * assetData, and updateCartDisplay then refreshes the title, the empty view, the check-out button
 * and the adapter. A quantity edit flows from textFieldDidChange to queueForCartUpdate, which
 * debounces it per asset id. It then goes to updateCartPayload and on to updateCart, which patches
 * assetData by id once the server accepts the change. Rows are filled from the configuration's
 * search type schemas, and expanded rows are tracked by list position in expandedRows.
 */
package com.pelvirix.pelvirix.components.purchase

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.CartAssetViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getPx

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Listens for clicks on the background, the check-out button and the close button, and owns the
 * cart data that the inner adapter reads directly.
 */
class CartActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only in onCreate, from features.purchase_option_configuration. While it is null, the
     * button keeps its default text and handleCartCheckout never opens a dialog.
     */
    private var purchaseConfig: Map<String, Any>? = null
    /**
     * Used both as the confirmation dialog title and as its positive button text. A configured
     * flow_action replaces this default.
     */
    private var flowAction = "Check Out"
    /**
     * Each entry is an asset map. Code below reads its "id", "quantity", "type", "data" and
     * "identifier" keys. A successful fetch replaces the whole list.
     */
    private var assetData = arrayListOf<HashMap<String, Any>>()
    /**
     * Holds adapter positions, not asset ids. That is why removing an asset in updateCart has to
     * shift later entries down by one.
     */
    internal var expandedRows: ArrayList<Int>? = arrayListOf()
    private var adapter: RecyclerViewAdapter? = null
    /**
     * The cache is keyed by the HTTPS image URL. Since sizeOf is not overridden, the limit of 5
     * counts bitmaps, not bytes.
     */
    internal var imageCache = android.util.LruCache<String, Bitmap>(5)

    private var navigationBar: LinearLayout? = null
    private var closeButtonContainer: CardView? = null
    private var closeIcon: View? = null
    private var titleLabel: TextView? = null
    private var refreshControl: SwipeRefreshLayout? = null
    private var emptyView: RelativeLayout? = null
    internal var emptyLabel: TextView? = null
    internal var emptyInstructionLabel: TextView? = null
    internal var recyclerView: RecyclerView? = null
    internal var loadingProgressIndicator: ProgressBar? = null
    internal var checkOutButton: Button? = null
    internal var progressIndicator: ProgressBar? = null

    internal var closeButton: Button? = null
    // one pending update per cart asset id: a change to another row doesn't cancel it
    private val payloadTimers = HashMap<String, Timer>()
    /**
     * Both typefaces are created in onCreate before the adapter is attached, because binding
     * detail rows reads them.
     */
    lateinit var labelTypeface: Typeface
    lateinit var fieldTypeface: Typeface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)

        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        closeButtonContainer = findViewById(R.id.close_button_container)
        emptyView = findViewById(R.id.empty_view)
        refreshControl = findViewById(R.id.swipe_refresh)
        recyclerView = findViewById(R.id.recycler_view)
        checkOutButton = findViewById(R.id.check_out_button)
        closeButton = findViewById(R.id.close_button)
        closeIcon = findViewById(R.id.close_icon)
        titleLabel = findViewById(R.id.title_label)
        emptyLabel = findViewById(R.id.empty_label)
        emptyInstructionLabel = findViewById(R.id.empty_instruction_label)
        progressIndicator = findViewById(R.id.progress_indicator)
        loadingProgressIndicator = findViewById(R.id.loading_progress_indicator)
        checkOutButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)
        bgView?.setOnClickListener(this)

        // Only the purchase options map is taken from the app configuration. If it is absent, the
        // defaults for flowAction and purchaseConfig stay in place.
        val config =  AppDelegate.instance.getConfiguration()
        if (config != null) {
            val features = config["features"]
            val purchaseOptionsConfig = features?.get("purchase_option_configuration") as? Map<String, Any>
            if (purchaseOptionsConfig != null) {
                purchaseConfig = purchaseOptionsConfig
            }
        }

        // Semibold is used for the detail labels and medium for the detail values that the adapter
        // adds to expanded rows.
        labelTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_semibold), Typeface.NORMAL)
        fieldTypeface = Typeface.create(ResourcesCompat.getFont(this, R.font.brand_font_medium), Typeface.NORMAL)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter

        // A visible loadingProgressIndicator marks that no fetch has finished yet.
        // fetchCurrentCart and updateCartDisplay test it to tell the first load from a
        // pull-to-refresh.
        emptyLabel?.text = "Loading Your Cart..."
        emptyInstructionLabel?.visibility = View.GONE
        loadingProgressIndicator?.visibility = View.VISIBLE

        // Pull-to-refresh reuses the same fetch. Success and failure both clear the spinner
        // further down.
        refreshControl?.setOnRefreshListener {
            fetchCurrentCart()
        }

        // The local val shadows the property, so the property is written through this.
        val flowAction = purchaseConfig?.get("flow_action") as? String
        if (flowAction != null) {
            checkOutButton?.text = flowAction
            this.flowAction = flowAction
        }

        // assetData is still empty here, so this hides the button until the first fetch returns
        // assets.
        updateCheckOutButton()
        fetchCurrentCart()
    }

    /**
     * Dispatches by view id. Ids other than the three registered ones are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bg_view -> {
                this.areaTapped()
            }
            R.id.check_out_button -> {
                this.handleCartCheckout()
            }
            R.id.close_button -> {
                this.back()
            }
        }
    }

    /**
     * The callback treats a null cart or any error response as failure and leaves assetData
     * untouched in that case.
     */
    fun fetchCurrentCart() {
        WebUtilities.fetchActiveCart(this) { cart, errorResponse ->
            if (cart == null || errorResponse != null) {
                // A failure on the first load swaps the loading text for an error message and
                // shows the retry instruction. A failure during pull-to-refresh stops the spinner
                // and shows an alert instead. In any other state a failure stays silent.
                if (loadingProgressIndicator?.visibility == View.VISIBLE) {
                    loadingProgressIndicator?.visibility = View.INVISIBLE
                    emptyLabel?.text = "We're Having Trouble Loading Your Cart. Please Try Again."
                    emptyInstructionLabel?.visibility = View.VISIBLE
                }
                else if (refreshControl?.isRefreshing == true) {
                    refreshControl?.isRefreshing = false
                    displayGeneralAlert(this, "Whoops!", "We're Having Trouble Loading Your Cart. Please Try Again.")
                }
            }
            else {
                // If "assets" is missing or is not a list, the previous assetData is kept, but the
                // display is still refreshed.
                assetData = cart["assets"] as? ArrayList<HashMap<String, Any>> ?: assetData
                updateCartDisplay()
            }
        }
    }

    /**
     * Redraws everything that depends on assetData. For example, with 3 assets the title reads "My
     * Cart (3)", the empty view is hidden, the button is shown and every row is rebound.
     */
    private fun updateCartDisplay() {
        titleLabel?.text = "My Cart (" + assetData.size + ")"

        if (refreshControl!!.isRefreshing) { refreshControl?.setRefreshing(false) }
        // This runs only after the first successful load. It turns the loading text into the
        // empty-cart message, which appears only if emptyView is made visible just below.
        if (loadingProgressIndicator?.visibility == View.VISIBLE) {
            loadingProgressIndicator?.visibility = View.INVISIBLE
            emptyLabel?.text = "Your Cart Is Currently Empty. Add An Asset To Get Started."
            emptyInstructionLabel?.visibility = View.VISIBLE
        }
        emptyView?.visibility = if (assetData.size > 0) View.GONE else View.VISIBLE
        updateCheckOutButton()
        // The keyboard is hidden before the rebind, so a quantity field being edited loses its
        // keyboard once the list refreshes.
        hideKeyboard(this)
        adapter?.notifyDataSetChanged()
    }

    private fun updateCheckOutButton() {
        if (assetData.size > 0) {
            checkOutButton?.visibility = View.VISIBLE
        }
        else {
            checkOutButton?.visibility = View.GONE
        }
    }

    /**
     * This debounces edits. A new payload for the same id cancels that id's pending Timer and
     * schedules a fresh one after Constants.cartUpdateDelay, so typing "1" then "12" sends only
     * 12. The payload must carry a String "id", or the cast throws.
     */
    private fun queueForCartUpdate(payload: HashMap<String, Any>) {
        val id = payload["id"] as String
        payloadTimers[id]?.cancel()
        // Each Timer runs its task on its own background thread. That means updateCartPayload is
        // not called on the UI thread.
        val payloadTimer = Timer("payloadTimer")
        payloadTimers[id] = payloadTimer
        payloadTimer.schedule(object:TimerTask() {
            override fun run() {
                updateCartPayload(payload)
            }
        }, Constants.cartUpdateDelay)
    }

    /**
     * Runs on the Timer's thread. A quantity of 0 is handed to the UI thread through
     * CartActivityUpdateCartPayloadClosure. Any other quantity goes straight to updateCart.
     */
    private fun updateCartPayload(payload: HashMap<String, Any>) {
        val quantity = payload["quantity"] as Int

        if (quantity == 0) {
            runOnUiThread(CartActivityUpdateCartPayloadClosure(this, payload))
        }
        else {
            updateCart(payload)
        }
    }

    /**
     * Sends a one-element list holding this payload. Local data changes only when the server
     * reports success, and the display refreshes even if the asset is no longer in assetData.
     */
    internal fun updateCart(payload: HashMap<String, Any>) {
        WebUtilities.updateCart(this, arrayListOf<HashMap<String, Any>>(payload)) { success ->
            if (success == true) {
                val updatedQty = payload["quantity"] as Int
                // rows removed meanwhile move this asset up: find it by its id
                val index = assetData.indexOfFirst { it["id"] == payload["id"] }
                // When removing an asset, its expanded entry is dropped and higher positions are
                // shifted down. For example, expanded [1, 3, 4] with index 3 removed becomes [1,
                // 3], because 4 moves to 3.
                if (updatedQty == 0 && index >= 0) {
                    assetData.removeAt(index)
                    expandedRows = expandedRows?.filter { it != index }?.mapTo(ArrayList()) { if (it > index) it - 1 else it }
                }
                else if (index >= 0) {
                    // The quantity is updated in place, so the next bind shows the value the
                    // server accepted.
                    assetData[index]["quantity"] = updatedQty
                }
                updateCartDisplay()
            }
            else {
                // On failure assetData keeps the old quantity, so a later rebind shows it again in
                // place of what was typed.
                displayGeneralAlert(this, "Whoops!", "We're Having Trouble Updating Your Cart. Please Try Again.")
            }
        }
    }

    /**
     * Nothing happens when the cart is empty, when no flow_id is configured, or when the flow_id
     * differs from Constants.PAYMENT_FLOW_IDS.KEELER_QIK_PO.
     */
    private fun handleCartCheckout() {
        if (assetData.size > 0) {
            val flowId = purchaseConfig?.get("flow_id") as? String
            if (flowId != null && flowId == Constants.PAYMENT_FLOW_IDS.KEELER_QIK_PO) {
                // The dialog cannot be cancelled, so it closes only through one of its two
                // buttons.
                AlertDialog.Builder(this).setCancelable(false).apply {
                    setTitle(flowAction)
                    setMessage("Are You Ready To Check Out With This Cart?")
                    setPositiveButton(flowAction, CartActivityHandleCartCheckoutClosure(this@CartActivity))
                    setNegativeButton("Cancel", CartActivityHandleCartCheckoutClosure2)
                }.create().show()
            }
        }
    }

    /**
     * Turns the field text into an integer quantity. Text that cannot be parsed is rewritten to
     * "1" and counts as 1. For example, "" or "2.5" become 1, "5" stays 5 and "-2" parses as -2.
     * The position must be a valid index into assetData.
     */
    internal fun textFieldDidChange(field: EditText, position: Int) {
        var intVal: Int
        try {
            intVal =  field.text.toString().toInt()
        }
        catch(e: Exception) {
            field.setText("1")
        }
        // This fallback is kept only when the second parse also fails. Otherwise the field's
        // current text wins.
        intVal = 1
        try {
            intVal =  field.text.toString().toInt()
        }
        catch(e: Exception) { }

        val assetId = assetData[position]["id"] as? String
        val oldVal = assetData[position]["quantity"] as? Int

        // A request is queued only when the row has a String id and an Int quantity and the number
        // actually changed. This way, rebinding a row with its own value sends nothing.
        if (assetId != null && oldVal != null && intVal != oldVal) {
            val payload = hashMapOf<String, Any>("id" to assetId, "quantity" to intVal, "action" to "update")
            queueForCartUpdate(payload)
        }
    }

    /**
     * Adds a slide-down exit animation to the base back behaviour.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    /**
     * Applies the named theme colours to the status bar, the background, the labels and the
     * controls.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        // The window status bar colour can only be set on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = getColorWithName(this, "TableBackground")
        }
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        emptyView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emptyLabel?.setTextColor(getColorWithName(this, "InstructionText"))
        emptyInstructionLabel?.setTextColor(getColorWithName(this, "InstructionText"))

        closeButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // The drawables are mutated before filtering so the tint stays on this view's drawable and
        // does not spread to others that share the same resource.
        setColorFilter(closeButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(closeIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

        checkOutButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))
        checkOutButton?.setTextColor(getColorWithName(this, "White"))

        setColorFilter(progressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(loadingProgressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "InstructionText"), null)

        // Rebinding makes every row reapply its own colours through its holder.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Position i < assetData.size shows asset i. The single extra position after the assets is the
     * footer.
     */
    inner class RecyclerViewAdapter: BaseRecyclerViewAdapter(this@CartActivity) {

        private var ASSET_VIEW = 0
        private val FOOTER_VIEW = 1

        /**
         * For example, 3 assets give 4 items, and position 3 is the footer.
         */
        override fun getItemCount(): Int {
            return assetData.size + 1
        }

        /**
         * The id comes from the hash of the asset id, so two different ids can map to the same
         * value. The footer and assets without an id both get 0.
         */
        override fun getItemId(position: Int): Long {
            if (position < assetData.size) {
                val asset = assetData[position]
                val id = asset["id"]
                return id?.hashCode()?.toLong() ?: 0
            }
            return 0
        }

        /**
         * When enumerate is true, this only reports the view type for the position. Otherwise it
         * also binds the holder. Footer positions return FOOTER_VIEW without touching the holder.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {

            if (position < assetData.size) {
                if (enumerate) { return ASSET_VIEW }

                (holder as CartAssetViewHolder).apply {
                    setupColorsForView(this@CartActivity)
                    // Setup row click recognizer
                    bgView.setOnClickListener(CartActivityRecyclerViewAdapterSetupEnumerateViewClosure(this@RecyclerViewAdapter, position, this))
                    // Setup quantity text field change listener
                    textChangedListener = CartActivityRecyclerViewAdapterSetupEnumerateViewClosure2(this@CartActivity, this, position)
                    // The field accepts a sign and a decimal point. textFieldDidChange resets
                    // anything that is not an integer to "1".
                    quantityField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL

                    // Get configuration
                    val config = AppDelegate.instance.getConfiguration()
                    if (config != null) {
                        // Get type schemas
                        val search = config.get("search")
                        // search.type_schemas must be a map, and each asset must carry a String
                        // type, a data map and an Int quantity, or these casts throw.
                        val typeSchemas = search?.get("type_schemas") as Map<*, *>

                        val asset = assetData[position]
                        val assetType = asset["type"] as String
                        val assetValues = asset["data"] as Map<String, Any>
                        val quantity = asset["quantity"] as Int

                        // Set initial asset view data
                        setViewValue(quantity, position)

                        // An asset type with no schema gets colours, listeners and the quantity,
                        // but none of the text, detail or image setup below.
                        val schema = typeSchemas[assetType] as? Map<String, Any>
                        if (schema != null) {
                            // Set expanded state
                            if (expandedRows!!.contains(position)) {
                                primaryField.maxLines = Int.MAX_VALUE
                                secondaryField.maxLines = Int.MAX_VALUE
                            }
                            else {
                                primaryField.maxLines = 1
                                secondaryField.maxLines = 1
                            }

                            val display = schema["display"] as String

                            val primaryInfo = schema["primary"] as Map<String, Any>
                            val secondaryInfo = schema["secondary"] as Map<String, Any>
                            val detailInfo = schema["detail"] as Map<String, Any>

                            val imageInfo = detailInfo["image"] as? Map<String, Any>
                            val detailFields = detailInfo["fields"] as List<Map<String, Any>>

                            val primaryLabelText = primaryInfo["label"] as String
                            val primaryType = primaryInfo["type"] as String
                            var primaryValue: Any? = null
                            // An "identifier" type reads the asset's top-level identifier. Any
                            // other type walks the "ref" path through the data map: a map steps
                            // one level down, and a String or List is remembered. For example, ref
                            // ["a", "b"] over {"a": {"b": "x"}} yields "x". If several keys along
                            // the path hit, the last one wins.
                            if (primaryType == "identifier") {
                                primaryValue = asset["identifier"] as String
                            }
                            else {
                                val refArray = primaryInfo["ref"] as List<*>
                                var data = assetValues
                                for (refPart in refArray) {
                                    val value = data[refPart]
                                    if (value is String || value is List<*>) {
                                        primaryValue = value
                                    }
                                    else if (value is Map<*, *>) {
                                        data = value as Map<String, Any>
                                    }
                                }
                            }
                            // A missing value becomes "". An "array" is joined with ", ", so ["p",
                            // "q"] becomes "p, q". A "choice" maps its id to the matching choice's
                            // value, and keeps the raw id if no choice matches.
                            if (primaryValue == null) { primaryValue = "" }
                            else {
                                if (primaryType == "array") {
                                    val arr = primaryValue as? List<*>
                                    if (arr != null) { primaryValue = arr.joinToString(", ") }
                                }
                                else if (primaryType == "choice") {
                                    val choices = primaryInfo["choices"] as? List<Map<String, Any>>
                                    val value = primaryValue as? String?
                                    if (choices != null && value != null) {
                                        for (choice in choices) {
                                            if (choice["id"] as String? == value) {
                                                primaryValue = choice["value"]
                                                break
                                            }
                                        }
                                    }
                                }
                            }

                            // The secondary value follows the same resolution rules as the primary
                            // value above.
                            val secondaryLabelText = secondaryInfo["label"] as String
                            val secondaryType = secondaryInfo["type"] as String
                            var secondaryValue: Any? = null
                            if (secondaryType == "identifier") {
                                secondaryValue = asset["identifier"] as String
                            }
                            else {
                                val refArray = secondaryInfo["ref"] as List<*>
                                var data = assetValues
                                for (refPart in refArray) {
                                    val value = data[refPart]
                                    if (value is String || value is List<*>) {
                                        secondaryValue = value
                                    }
                                    else if (value is Map<*, *>) {
                                        data = value as Map<String, Any>
                                    }
                                }
                            }
                            if (secondaryValue == null) { secondaryValue = "" }
                            else {
                                if (secondaryType == "array") {
                                    val arr = secondaryValue as? List<*>
                                    if (arr != null) { secondaryValue = arr.joinToString(", ") }
                                }
                                else if (secondaryType == "choice") {
                                    val choices = secondaryInfo["choices"] as? List<Map<String, Any>>
                                    val value = secondaryValue as? String?
                                    if (choices != null && value != null) {
                                        for (choice in choices) {
                                            if (choice["id"] as String? == value) {
                                                secondaryValue = choice["value"]
                                                break
                                            }
                                        }
                                    }
                                }
                            }

                            // Set strings
                            typeLabel.text = "      " + display + "      "
                            primaryLabel.text = primaryLabelText
                            // A value that is not a String, such as a List under a non-array type,
                            // yields null text and an empty field.
                            primaryField.text = primaryValue as? String
                            secondaryLabel.text = secondaryLabelText
                            secondaryField.text = secondaryValue as? String

                            // Holders are recycled, so clearing is needed. Otherwise detail views
                            // from earlier bindings would pile up.
                            additionalContainer.removeAllViews()

                            val secondaryTextColor: Int = getColorWithName(this@CartActivity, "SecondaryText")
                            val detailTextColor: Int = getColorWithName(this@CartActivity, "PrimaryText")

                            // Each detail field resolves its value by the same rules. Only
                            // non-empty values add a pair of views, a small label and a larger
                            // value.
                            for (fieldInfo in detailFields) {
                                val fieldLabel = fieldInfo["label"] as String
                                val fieldType = fieldInfo["type"] as String
                                var fieldValue: Any? = null
                                if (fieldType == "identifier") {
                                    fieldValue = asset["identifier"] as String
                                }
                                else {
                                    val refArray = fieldInfo["ref"] as List<*>
                                    var data = assetValues
                                    for (refPart in refArray) {
                                        val value = data[refPart]
                                        if (value is String || value is List<*>) {
                                            fieldValue = value
                                        }
                                        else if (value is Map<*, *>) {
                                            data = value as Map<String, Any>
                                        }
                                    }
                                }
                                if (fieldValue == null) { fieldValue = "" }
                                else {
                                    if (fieldType == "array") {
                                        val arr = fieldValue as? List<*>
                                        if (arr != null) { fieldValue = arr.joinToString(", ") }
                                    }
                                    else if (fieldType == "choice") {
                                        val choices = fieldInfo["choices"] as? List<Map<String, Any>>
                                        val value = fieldValue as? String?
                                        if (choices != null && value != null) {
                                            for (choice in choices) {
                                                if (choice["id"] as String? == value) {
                                                    fieldValue = choice["value"]
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }

                                // At this point the resolved value must be a String. A List under
                                // a non-array type, or a non-String choice value, makes this cast
                                // throw.
                                if (fieldValue as String != "") {
                                    val labelView = TextView(this@CartActivity).apply {
                                        typeface = labelTypeface
                                        setTextColor(secondaryTextColor)
                                        textSize = 13f
                                        text = fieldLabel
                                        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                        // getPx turns 14 into a pixel gap above each label, and
                                        // the value sits 1 unit below its label.
                                        params.setMargins(0, getPx(14), 0, 0)
                                        layoutParams = params
                                    }
                                    additionalContainer.addView(labelView)

                                    val fieldView = TextView(this@CartActivity).apply {
                                        typeface = fieldTypeface
                                        setTextColor(detailTextColor)
                                        textSize = 18f
                                        text = fieldValue
                                        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                        params.setMargins(0, getPx(1), 0, 0)
                                        layoutParams = params
                                    }
                                    additionalContainer.addView(fieldView)
                                }
                            }

                            // The container is shown only when the row is expanded and the schema
                            // lists detail fields. If every detail value was empty, it is shown
                            // with nothing in it.
                            if (detailFields.isNullOrEmpty() || !expandedRows!!.contains(position)) {
                                additionalContainer.visibility = View.GONE
                            }
                            else {
                                additionalContainer.visibility = View.VISIBLE
                            }

                            imageView.tag = null  // names the image the row waits for, if any
                            if (imageInfo != null) {
                                // The reference starts as "", so a path with no String hides the
                                // image. The same reference is handed to the loading closure.
                                val assetImgUrl = AtomicReference<String?>("")
                                val refArray = imageInfo["ref"] as List<String>
                                var data = assetValues
                                for (refPart in refArray) {
                                    val value = data[refPart]
                                    if (value is String) { assetImgUrl.set(value) }
                                    else if (value is Map<*, *>) {
                                        data = value as Map<String, Any>
                                    }
                                }
                                // An empty URL takes the same path as having no image info at all:
                                // no bitmap, and the image view is hidden.
                                if (assetImgUrl.get()!!.length > 0) {
                                    // Upgrade image URLs to HTTPS
                                    assetImgUrl.set(assetImgUrl.get()!!.replace("http://", "https://"))
                                    // A cache hit is shown right away during binding, and no load
                                    // is started.
                                    val cachedImage = imageCache[assetImgUrl.get()]
                                    if (cachedImage != null) {
                                        imageView.setImageBitmap(null)
                                        imageView.setImageBitmap(cachedImage)
                                        imageView.visibility = View.VISIBLE
                                    }
                                    else {
                                        // The tag records the URL this binding is waiting for.
                                        // Because the tag is cleared at the start of every
                                        // binding, a recycled holder no longer names an earlier
                                        // row's image.
                                        imageView.tag = assetImgUrl.get()
                                        // The load runs as a coroutine in GlobalScope, outside the
                                        // binding call, with the activity, the URL reference and
                                        // this holder.
                                        GlobalScope.launch(block = CartActivityRecyclerViewAdapterSetupEnumerateViewClosure3(this@CartActivity, assetImgUrl, this))
                                    }
                                }
                                else {
                                    imageView.setImageBitmap(null)
                                    imageView.visibility = View.GONE
                                }
                            }
                            else {
                                imageView.setImageBitmap(null)
                                imageView.visibility = View.GONE
                            }
                        }
                    }
                }
            }

            return FOOTER_VIEW
        }

        /**
         * ASSET_VIEW inflates a cart asset row. Any other view type inflates the footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {

            val layoutInflater = LayoutInflater.from(parent.context)

            return if (viewType == ASSET_VIEW) {
                val cartView = layoutInflater.inflate(R.layout.list_item_cart_asset, parent, false)
                CartAssetViewHolder(cartView)
            } else {
                val footerView = layoutInflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                FooterViewHolder(footerView)
            }
        }

        /**
         * Toggles whether a row is expanded by changing expandedRows and the detail container's
         * visibility directly, without rebinding. Line limits on the primary and secondary fields
         * change only at the next bind. Footer positions are ignored.
         */
        internal fun handleOnClick(row: Int, holder: CartAssetViewHolder) {
            if (row < assetData.size){
                if (expandedRows!!.contains(row)) {
                    // The row is removed by value. removeAt with the row number alone would treat
                    // it as an index into the list.
                    expandedRows!!.removeAt(expandedRows!!.indexOf(row))
                    holder.additionalContainer.visibility = View.GONE
                }
                else {
                    expandedRows?.add(row)
                    holder.additionalContainer.visibility = View.VISIBLE
                }
                // The visibility change is animated on the next layout pass of the list.
                TransitionManager.beginDelayedTransition(recyclerView)
            }
        }
    }
}
