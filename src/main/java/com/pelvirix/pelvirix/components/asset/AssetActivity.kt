/*
 * Shows one asset as a scrollable form for creating or editing it. The form's rows come from the
 * asset type's schema in the app configuration, and saves, archives, check-in/out updates and cart
 * additions go through WebUtilities. onCreate either builds the form at once for a new asset or
 * first fetches the stored one; setUpAssetSchema then runs populateAssetSchema, which picks the
 * schema and derives the row flags, and only then creates the adapter. Every edit goes into the
 * shared assetData map, whose "data" entry holds field values in nested maps reached by each
 * input's "ref" key path. The inner RecyclerViewAdapter reads that map and the row flags to decide
 * which row sits at each position, and textFieldDidChange repeats the same position arithmetic, so
 * the two must change together.
 */
package com.pelvirix.pelvirix.components.asset

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.adapters.OrganizationSpinnerAdapter
import com.pelvirix.pelvirix.adapters.PropertySpinnerAdapter
import com.pelvirix.pelvirix.adapters.TypeSpinnerAdapter
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetFooterViewHolder
import com.pelvirix.pelvirix.views.ButtonWidgetViewHolder
import com.pelvirix.pelvirix.views.CheckInOutViewHolder
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.ImageFieldViewHolder
import com.pelvirix.pelvirix.views.NumericLevelWidgetViewHolder
import java.io.Serializable
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements View.OnClickListener itself, so the save, options, back and background views
 * registered in onCreate all share onClick.
 */
class AssetActivity : BaseActivity(), View.OnClickListener {
    /**
     * Text for the save button: "Save <display>" when creating and "Update <display>" when
     * editing, set by populateAssetSchema from the schema's display name.
     */
    internal var buttonTitle: String? = null
    internal var isLoading = false
    /**
     * When true, back() asks for confirmation before leaving; archiveAsset sets it to false so the
     * exit after a removal skips that prompt.
     */
    internal var shouldAlert = true
    /**
     * True when the newest check_in/check_out event is check_out; performCheckInOut flips it after
     * each successful update.
     */
    private var isCheckedOut = false
    /**
     * Set to selectedIndex when the asset is archived; -1 otherwise.
     */
    internal var shouldRemoveAssetRow = -1
    /**
     * Read from the "selectedIndex" extra, -1 when absent, and reused as the row index recorded on
     * archive.
     */
    internal var selectedIndex = -1
    /**
     * Set when there is no id, when isNew is true, or after a duplicate or wrong-asset reset; it
     * hides the purchase option and keeps the anonymous footer rule from applying.
     */
    private var assetIsNew = false
    internal var userRole: String? = null
    /**
     * Sent as the "mode" extra to AssetActivityActivity, either "history" or "activity".
     */
    private var activityMode: String? = null
    /**
     * This flag and the two below are recomputed by populateAssetSchema; each true flag adds one
     * row before the identifier row, in the order stock level, purchase, check in/out.
     */
    internal var showStockLevelWidget = false
    internal var showPurchaseOption = false
    internal var checkInOutEnabled = true
    /**
     * Schema id in use; when null, populateAssetSchema falls back to the asset's type, then the
     * user's last scanned type, then the first schema id in sorted order.
     */
    private var selectedType: String? = null
    /**
     * Organization id sent as "organizationId" on save; for standard and leader roles saveAsset
     * replaces it with the user's own organization.
     */
    private var selectedOrganization: String? = null
    /**
     * Becomes true once organizations load for super or admin users and at least one exists; until
     * then the Owner Organization spinner is disabled.
     */
    private var ownerOrgIsEnabled = false
    /**
     * Label for the asset footer's delete button, rewritten as "Delete <display>" by
     * populateAssetSchema.
     */
    internal var deleteTitle = "Delete Asset"
    /**
     * Event shown in the check in/out row: the newest check-in/out event, else the last event of
     * any kind, else a synthetic "create" event.
     */
    private var currentStatus: HashMap<String, Any?>? = null
    private var navigationBar: LinearLayout? = null
    private var loadingView: RelativeLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var loadingLabel: TextView? = null
    private var backIcon: View? = null
    internal var optionsButton: Button? = null
    internal var backButton: Button? = null
    internal var saveButton: Button? = null
    private var loadingProgressIndicator: ProgressBar? = null
    internal var progressIndicator: ProgressBar? = null
    internal var recyclerView: RecyclerView? = null
    internal var adapter: RecyclerViewAdapter? = null
    /**
     * Schema inputs left after image filtering; each entry is one form row, and its index is what
     * the adapter's position arithmetic and the choice spinner tags refer to.
     */
    internal var inputArray: ArrayList<Map<String, Any?>>? = null
    /**
     * One map per schema with "value" as the schema id and "display" as its name; more than one
     * entry adds the Type spinner row.
     */
    internal var availableTypes: ArrayList<Map<String, String>>? = null
    /**
     * Filled from AppDelegate after setOrganizationsForUser calls back; its first entry is the
     * default owner organization.
     */
    private var availableOrganizations: List<Map<String, Any>> = emptyList()

    /**
     * Asset being edited; keys used here include id, objectId, isNew, identifier, type,
     * organizationId, organization, user, activity and data, where data holds the field values
     * under nested keys.
     */
    internal var assetData = HashMap<String, Any?>()
    /**
     * Keyed by https image URL; LruCache's default sizing counts entries, so at most five bitmaps
     * are kept.
     */
    internal var imageCache = LruCache<String, Bitmap>(5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset)

        selectedIndex = intent.getIntExtra("selectedIndex", -1)
        @Suppress("UNCHECKED_CAST")
        assetData = intent.getSerializableExtra("assetData") as HashMap<String, Any?>
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        loadingView = findViewById(R.id.loading_view)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        loadingLabel = findViewById(R.id.loading_label)
        saveButton = findViewById(R.id.save_button)
        optionsButton = findViewById(R.id.options_button)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        progressIndicator = findViewById(R.id.progress_indicator)
        loadingProgressIndicator = findViewById(R.id.loading_progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)

        saveButton?.setOnClickListener(this)
        optionsButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)
        // Background taps reach areaTapped through onClick.
        bgView?.setOnClickListener(this)

        val appDel = AppDelegate.instance
        userRole = appDel.userRole
        val configuration = appDel.getConfiguration()
        if (configuration != null) {
            // Builds the type list from scan.type_schemas; when a configuration exists both keys
            // must be present and every schema needs a String display, and the list follows the
            // map's iteration order.
            availableTypes = ArrayList()
            val schemas = configuration["scan"]!!["type_schemas"] as Map<*, *>
            for ((key, value) in schemas) {
                val map = HashMap<String, String>()
                map["value"] = key as String
                map["display"] = (value as Map<*, *>)["display"] as String
                availableTypes?.add(map)
            }
        }
        titleLabel?.text = ""
        val isNew = assetData["isNew"] as? Boolean
        // A missing id or isNew true means there is nothing stored to fetch, so the form is built
        // at once; otherwise the loading view covers the screen and the options button stays
        // hidden while fetchAssetData requests the stored asset.
        if (assetData["id"] == null || isNew == true) {
            setUpAssetSchema()
        } else {
            isLoading = true
            loadingView?.visibility = View.VISIBLE
            optionsButton?.visibility = View.GONE
            fetchAssetData()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.save_button -> saveAsset()
            R.id.back_button -> back()
            R.id.options_button -> handleAssetOptions()
            R.id.bg_view -> areaTapped()
        }
    }

    /**
     * Requests the stored asset by its String id and hands the result to
     * AssetActivityFetchAssetDataClosure; a non-String id sends no request and the loading view
     * stays visible.
     */
    private fun fetchAssetData() {
        val id = assetData["id"] as? String
        if (id != null) {
            WebUtilities.fetchAssetWithId(this, id, AssetActivityFetchAssetDataClosure(this))
        }
    }

    /**
     * Decides whether the asset is new, hides the loading view, derives the schema state through
     * populateAssetSchema, starts organization loading for super and admin users, and finally
     * creates the adapter. populateAssetSchema must run before the adapter exists because the row
     * count reads inputArray and availableTypes.
     */
    internal fun setUpAssetSchema() {
        val isNew = assetData["isNew"] as? Boolean
        if (assetData["id"] == null) {
            assetIsNew = true
            optionsButton?.visibility = View.GONE
        } else if (isNew == true) {
            assetIsNew = true
            optionsButton?.visibility = View.GONE
        } else {
            optionsButton?.visibility = View.VISIBLE
        }
        loadingView?.visibility = View.GONE
        populateAssetSchema()
        // Organization loading finishes asynchronously and then refreshes only the Owner
        // Organization row, second to last; if the adapter is still null, the ?. call skips both
        // the refresh and the row count.
        if (userRole == "super" || userRole == "admin") {
            WebUtilities.setOrganizationsForUser(this) {
                availableOrganizations = AppDelegate.instance.getPlatformOrganizations()
                if (availableOrganizations.isNotEmpty()) {
                    ownerOrgIsEnabled = true
                    // selectedOrganization may already hold the asset's organizationId from
                    // populateAssetSchema; only an empty choice defaults to the first
                    // organization.
                    if (selectedOrganization == null) {
                        selectedOrganization = availableOrganizations[0]["id"] as? String
                    }
                    adapter?.notifyItemChanged(adapter!!.numberOfRowsInTable() - 2)
                }
            }
        }
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = mLayoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    /**
     * Chooses the schema and derives the form state from it: inputArray, the row flags, the check
     * in/out status, user defaults, title and button labels. It runs again on a type change, a
     * duplicate or a wrong-asset reset; callers that want a fresh choice clear selectedType and
     * selectedOrganization before calling it.
     */
    private fun populateAssetSchema() {
        val user = WebUtilities.getCurrentUser()
        val configuration = AppDelegate.instance.getConfiguration()
        if (configuration != null) {
            val features = configuration["features"]
            val scan = configuration["scan"]
            @Suppress("UNCHECKED_CAST")
            val schemas = scan?.get("type_schemas") as Map<String, Map<String, Any?>>
            // Fallback schema is the alphabetically first id, for example "chair" from "tool" and
            // "chair"; an empty schema map makes first() throw.
            val defaultSchemaId = schemas.keys.sorted().first()
            val assetType = assetData["type"] as? String
            // Priority: an explicit selection, then the asset's stored type, then the user's last
            // scanned type if it is non-empty and still a known schema, then the fallback.
            val schemaId = if (selectedType != null) {
                selectedType!!
            } else if (assetType != null) {
                assetType
            } else {
                var lastScannedType: String? = null
                if (user != null) {
                    val data = user["data"] as? Map<*, *>
                    lastScannedType = data?.get("last_scanned_type") as? String
                }
                if (lastScannedType != null && lastScannedType.isNotEmpty() && schemas.containsKey(lastScannedType)) {
                    lastScannedType
                } else {
                    defaultSchemaId
                }
            }
            // A stored organizationId always wins over the current selection; the first available
            // organization is used only when nothing is set and organizations have loaded.
            val organization = assetData["organizationId"] as? String
            if (organization != null) {
                selectedOrganization = organization
            }
            if (selectedOrganization == null && ownerOrgIsEnabled) {
                selectedOrganization = availableOrganizations[0]["id"] as? String
            }
            @Suppress("UNCHECKED_CAST")
            inputArray = schemas[schemaId]?.get("input") as? ArrayList<Map<String, Any?>>
            selectedType = schemaId
            if (assetData["type"] == null) {
                // An existing type on the asset is left as is; only a missing type takes the
                // chosen schema id.
                assetData["type"] = schemaId
            }
            // Each flag is reset first, so a schema without the key turns the row off instead of
            // keeping the previous schema's value.
            showStockLevelWidget = false
            val showNumericLevelWidget = schemas[schemaId]?.get("show_stock_level_widget") as? Boolean
            if (showNumericLevelWidget != null) {
                showStockLevelWidget = showNumericLevelWidget
            }
            checkInOutEnabled = false
            val trackCheckInOutStatus = schemas[schemaId]?.get("track_check_in_out_status") as? Boolean
            if (trackCheckInOutStatus != null) {
                checkInOutEnabled = trackCheckInOutStatus
            }
            showPurchaseOption = false
            // New assets never show the purchase option, even when the feature flag is on.
            if (!assetIsNew) {
                val showAssetPurchaseOption = features?.get("show_purchase_option") as? Boolean
                if (showAssetPurchaseOption != null) {
                    showPurchaseOption = showAssetPurchaseOption
                }
            }
            // Only runs when the schema tracks check in/out; currentStatus is not cleared before
            // this, so a value from an earlier run stays when the asset has no activity.
            if (checkInOutEnabled) {
                isCheckedOut = false
                val activity = assetData["activity"] as? Map<*, *>
                if (activity != null) {
                    val events = activity["events"] as? List<*>
                    if (events != null) {
                        // Every event must be a HashMap or the casts throw. Example: events
                        // create, check_out, edit end with check_out as currentStatus and
                        // isCheckedOut true; a lone create event stays as currentStatus with
                        // isCheckedOut false.
                        @Suppress("UNCHECKED_CAST")
                        currentStatus = events.lastOrNull() as HashMap<String, Any?>?
                        // The latest check in / check out event decides the current status
                        for (i in events.indices.reversed()) {
                            @Suppress("UNCHECKED_CAST")
                            val event = events[i] as HashMap<String, Any?>
                            val action = event["action"] as? String
                            if (action != null) {
                                if (action == "check_in" || action == "check_out") {
                                    isCheckedOut = action == "check_out"
                                    currentStatus = event
                                    break
                                }
                            }
                        }
                    }
                }
                // With no activity at all, a "create" event dated now keeps the check in/out row's
                // date filled.
                if (currentStatus == null) {
                    currentStatus = HashMap()
                    currentStatus!!["action"] = "create"
                    currentStatus!!["date"] = Date()
                }
            }
            @Suppress("UNCHECKED_CAST")
            var assetValues = assetData["data"] as? HashMap<String, Any?>
            if (assetValues == null) {
                assetValues = HashMap()
            }
            // Fills only empty fields, and writes the default under the first ref key, so a nested
            // ref gets its value at the root. firstName, lastName and email come from the user map
            // itself; any other name is looked up in user["data"], which must then be a map.
            // Example: user_default "email" with ref ["contact"] copies the user's email into
            // data["contact"] when that key is empty.
            if (user != null) {
                for (item in inputArray!!) {
                    val ref = item["ref"] as? List<*>
                    if (ref != null && ref.isNotEmpty()) {
                        val userDefault = item["user_default"] as? String
                        if (userDefault != null) {
                            if (assetValues[ref[0]] == null) {
                                if (userDefault == "firstName" || userDefault == "lastName" || userDefault == "email") {
                                    if (user[userDefault] != null) {
                                        assetValues[ref[0] as String] = user[userDefault]
                                    }
                                } else {
                                    @Suppress("UNCHECKED_CAST")
                                    val userData = user["data"] as Map<String, Any?>
                                    if (userData[userDefault] != null) {
                                        assetValues[ref[0] as String] = userData[userDefault]
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Writes the map back so assetData["data"] is always a map after this runs, which
            // later casts in this class rely on.
            assetData["data"] = assetValues

            // Image inputs without a value are hidden unless they can be edited
            val temp = ArrayList<Map<String, Any?>>()
            // The value is found by walking ref: a map descends one level, a string becomes the
            // text and a list is joined with ", ". Example: ref ["photos","main"] with data
            // holding {"photos": {"main": "a.png"}} gives "a.png". Every input needs a String
            // type, a Boolean editable and a ref list.
            for (i in inputArray!!.indices) {
                val type = inputArray!![i]["type"] as String
                var text = ""
                val editable = inputArray!![i]["editable"] as Boolean
                val ref = inputArray!![i]["ref"] as List<*>
                var data = assetData["data"] as Map<*, *>
                for (_i in ref.indices) {
                    val r = ref[_i]
                    val value = data[r]
                    if (value is List<*>) {
                        for (j in value.indices) {
                            if (j != 0) {
                                text += ", "
                            }
                            text += value[j]
                        }
                    } else if (value is String) {
                        text = value
                    } else if (value is Map<*, *>) {
                        data = value
                    }
                }
                if (type == "image") {
                    if (text == "" && !editable) {
                        continue
                    }
                }
                temp.add(inputArray!![i])
            }
            inputArray = temp
            // objectId mirrors id so the create-or-edit test below sees the stored identity;
            // duplicate and wrong-asset resets remove both.
            if (assetData["id"] != null) {
                assetData["objectId"] = assetData["id"]
            }
            val display = schemas[schemaId]?.get("display") as String
            // Create mode when there is no objectId or the asset is flagged new; the schema's
            // display name, such as "Tool", fills the title and both button labels.
            val create = assetData["objectId"] == null || assetData["isNew"] == true
            if (create) {
                titleLabel?.text = "Create $display"
                buttonTitle = "Save $display"
                deleteTitle = "Delete $display"
            } else {
                titleLabel?.text = "Edit $display"
                buttonTitle = "Update $display"
                deleteTitle = "Delete $display"
            }
            saveButton?.text = buttonTitle
        }
    }

    /**
     * Validates the identifier, then the type, showing one alert at a time; once both pass it
     * locks the buttons and shows the spinner, and nothing in this method re-enables them.
     */
    private fun saveAsset() {
        hideKeyboard(this)
        currentFocus?.clearFocus()
        val appName = resources.getString(R.string.app_name)
        if (assetData["identifier"] == null || assetData["identifier"] == "") {
            displayGeneralAlert(
                this,
                appName,
                "Please Enter an Asset Identifier."
            )
        } else if (assetData["type"] == null || assetData["type"] == "") {
            displayGeneralAlert(
                this,
                appName,
                "Please Select an Asset Type."
            )
        } else {
            saveButton?.isEnabled = false
            backButton?.isEnabled = false
            optionsButton?.isEnabled = false
            saveButton?.text = ""
            progressIndicator?.visibility = View.VISIBLE
            @Suppress("UNCHECKED_CAST")
            val data = assetData.clone() as HashMap<String, Any?>
            data["assetData"] = data["data"]
            data["data"] = null
            val userOrganizations = AppDelegate.instance.getUserOrganizations()
            // Standard and leader users always save under their own organization, overriding any
            // selection, and selectedOrganization keeps that id afterward.
            if (userRole == "standard" || userRole == "leader") {
                val userOrganization = userOrganizations["organization"]
                if (userOrganization != null) {
                    selectedOrganization = userOrganization["id"]
                }
            }
            data["organizationId"] = selectedOrganization
            WebUtilities.saveAssetWithParameters(this, data, AssetActivitySaveAssetClosure(this))
        }
    }

    /**
     * Asks for confirmation, then requests archiving and leaves at once without waiting for the
     * response; the row index is recorded locally and in AppDelegate, and shouldAlert is cleared
     * so back() skips its own prompt.
     */
    internal fun archiveAsset() {
        hideKeyboard(this)
        currentFocus?.clearFocus()
        val builder = AlertDialog.Builder(this).setCancelable(true)
        builder.setTitle("Remove Asset?")
            .setMessage("Are You Sure You Want To Remove This Asset?")
            .setPositiveButton(
                "Remove"
            ) { _: DialogInterface?, _: Int ->
                val id = assetData["id"] as? String
                if (id != null) {
                    WebUtilities.archiveAssetsWithParameters(
                        this,
                        arrayListOf(id),
                        AssetActivityArchiveAssetClosure1x1
                    )
                }
                // Runs even when the id is not a String and no request was sent.
                shouldRemoveAssetRow = selectedIndex
                AppDelegate.instance.setShouldRemoveRowAssetLibrary(selectedIndex)
                shouldAlert = false
                back()
            }
            .setNegativeButton("Cancel", AssetActivityArchiveAssetClosure2)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Lists duplicate, history, wrong asset and cancel, and dispatches by comparing the chosen
     * label to the same string resources, so if two labels were equal the first matching branch
     * would run.
     */
    private fun handleAssetOptions() {
        val items = arrayOf(
            resources.getString(
                R.string.asset_options_duplicate
            ),
            resources.getString(
                R.string.asset_options_asset_history
            ),
            resources.getString(
                R.string.asset_options_wrong_asset
            ),
            resources.getString(R.string.general_cancel)
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(
            resources.getString(
                R.string.asset_options_title
            )
        )
        builder.setItems(items) { dialog: DialogInterface, item: Int ->
            if (items[item] == resources.getString(
                    R.string.asset_options_duplicate
                )
            ) {
                handleDuplicateAsset()
            } else if (items[item] == resources.getString(
                    R.string.asset_options_asset_history
                )
            ) {
                handleAssetHistory()
            } else if (items[item] == resources.getString(
                    R.string.asset_options_wrong_asset
                )
            ) {
                handleWrongAsset()
            } else if (items[item] == resources.getString(R.string.general_cancel)) {
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * Turns the screen into a new asset prefilled with this one's values: id and objectId are
     * cleared, and populateAssetSchema reruns with no explicit type or organization, so the stored
     * type and organizationId carry over. The title switches to Create, and the purchase option
     * disappears because assetIsNew is now true.
     */
    private fun handleDuplicateAsset() {
        val builder = AlertDialog.Builder(
            this
        ).setCancelable(true)
        val appName = resources.getString(R.string.app_name)
        builder.setTitle(appName)
            .setMessage(
                "Are You Sure You Want to Duplicate this Asset?"
            )
            .setPositiveButton(
                "Yes"
            ) { _: DialogInterface?, _: Int ->
                optionsButton?.visibility = View.INVISIBLE
                assetIsNew = true
                selectedType = null
                selectedOrganization = null
                assetData["id"] = null
                assetData["objectId"] = null
                populateAssetSchema()
                adapter?.notifyDataSetChanged()
            }
            .setNegativeButton("No", AssetActivityHandleDuplicateAssetClosure2)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Starts a new asset that keeps only the identifier and type; field values, activity and ids
     * are dropped, and user defaults refill empty fields. Both identifier and type must be Strings
     * here or the casts throw.
     */
    private fun handleWrongAsset() {
        val builder = AlertDialog.Builder(
            this
        ).setCancelable(true)
        val appName = resources.getString(R.string.app_name)
        builder.setTitle(appName)
            .setMessage(
                "Are You Sure You Want to Create a New Asset with this Identifier?"
            )
            .setPositiveButton(
                "Yes"
            ) { _: DialogInterface?, _: Int ->
                optionsButton?.visibility = View.INVISIBLE
                assetIsNew = true
                selectedType = null
                selectedOrganization = null
                val identifier = assetData["identifier"] as String
                val type = assetData["type"] as String
                assetData = HashMap()
                assetData["identifier"] = identifier
                assetData["type"] = type
                populateAssetSchema()
                adapter?.notifyDataSetChanged()
            }
            .setNegativeButton("No", AssetActivityHandleWrongAssetClosure2)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Opens AssetActivityActivity in "history" mode with the whole asset map;
     * handleCheckInActivity does the same in "activity" mode.
     */
    private fun handleAssetHistory() {
        activityMode = "history"
        val intent = Intent(applicationContext, AssetActivityActivity::class.java)
        intent.putExtra("mode", activityMode)
        intent.putExtra("assetData", assetData as Serializable)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Applies +1 or -1 to every "quantity" input, whose values are stored as strings. Text that
     * does not parse counts as 0, a decrement stops at 0, and any other delta leaves the value
     * unchanged. Example: "3" with -1 becomes "2", "0" with -1 stays "0", "abc" with +1 becomes
     * "1".
     */
    fun incrementStockLevel(delta: Int) {
        for (item in inputArray!!) {
            val type = item["type"] as String
            @Suppress("UNCHECKED_CAST")
            var ref = item["ref"] as List<String>
            if (type == "quantity") {
                var data = assetData["data"] as Map<*, *>
                var quantityStr = "0"
                for (_i in ref.indices) {
                    val r = ref[_i]
                    val value = data[r]
                    if (value is String) {
                        quantityStr = value
                    } else if (value is Map<*, *>) {
                        data = value
                    }
                }
                var quantity = 0
                try {
                    quantity = quantityStr.toInt()
                } catch (e: Exception) {
                }
                if (delta == -1 && quantity - 1 >= 0) {
                    quantity--
                } else if (delta == 1) {
                    quantity++
                }

                // Write the value at the end of ref, then rebuild the nested maps up to the root
                @Suppress("UNCHECKED_CAST")
                var output = assetData["data"] as HashMap<String, Any?>
                if (ref.size > 1) {
                    for (_i in 0..ref.size - 2) {
                        val r = ref[_i]
                        if (output[r] == null) {
                            output[r] = HashMap<String, Any?>()
                        }
                        @Suppress("UNCHECKED_CAST")
                        output = output[r] as HashMap<String, Any?>
                    }
                }
                output[ref[ref.size - 1]] = quantity.toString()
                // Walks back up, reattaching each child map to its parent until the root; the maps
                // were already changed in place, so this stores the same objects again, and the
                // root ends as assetData["data"]. Example: for ["stock","count"], one pass puts
                // the stock map under data["stock"] and output becomes data.
                while (ref.size > 1) {
                    ref = ref.dropLast(1)
                    @Suppress("UNCHECKED_CAST")
                    var parentMap = assetData["data"] as HashMap<String, Any?>
                    if (ref.size > 1) {
                        for (_i in 0..ref.size - 2) {
                            val r = ref[_i]
                            if (parentMap[r] == null) {
                                parentMap[r] = HashMap<String, Any?>()
                            }
                            @Suppress("UNCHECKED_CAST")
                            parentMap = parentMap[r] as HashMap<String, Any?>
                        }
                    }
                    parentMap[ref[ref.size - 1]] = output
                    output = parentMap
                }
                assetData["data"] = output
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows the dialog for the next action: a plain confirm to check in, or a name prompt to check
     * out. The dialogs cannot be cancelled, so only their buttons close them. With a configuration
     * present, the schema for selectedType must have a display name.
     */
    fun handleCheckInOut() {
        var assetTypeDisplay = "Asset"
        val configuration = AppDelegate.instance.getConfiguration()
        if (configuration != null) {
            val schemas = configuration["scan"]!!["type_schemas"] as Map<*, *>
            assetTypeDisplay = (schemas[selectedType] as Map<*, *>)["display"] as String
        }
        val builder: AlertDialog.Builder
        if (isCheckedOut) {
            builder = AlertDialog.Builder(this).setCancelable(false)
            builder.setTitle("Check In $assetTypeDisplay")
            builder.setMessage("Are You Ready To Check In Your $assetTypeDisplay?")
            builder.setPositiveButton(
                "Check In"
            ) { _: DialogInterface?, _: Int ->
                performCheckInOut(
                    assetTypeDisplay,
                    null
                )
            }
            builder.setNegativeButton("Cancel", AssetActivityHandleCheckInOutClosure2)
            val alertDialog = builder.create()
            alertDialog.show()
        } else {
            builder = AlertDialog.Builder(this).setCancelable(false)
            builder.setTitle("Check Out $assetTypeDisplay")
            builder.setMessage("Enter The Name Of The Person Checking Out This $assetTypeDisplay.")
            val inputField = EditText(this)
            inputField.hint = "Name..."
            inputField.setSingleLine()
            val container = FrameLayout(this)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
            params.rightMargin = resources.getDimensionPixelSize(R.dimen.dialog_margin)
            inputField.layoutParams = params
            container.addView(inputField)
            builder.setView(container)
            builder.setPositiveButton(
                "Check Out"
            ) { _: DialogInterface?, _: Int ->
                if (inputField.text.toString().isEmpty()) {
                    displayGeneralAlert(
                        this,
                        "Check Out $assetTypeDisplay",
                        "Please Enter A Name To Continue."
                    )
                } else {
                    performCheckInOut(assetTypeDisplay, inputField.text.toString())
                }
            }
            builder.setNegativeButton("Cancel", AssetActivityHandleCheckInOutClosure4)
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * Sends the update only for a String id. On success, isCheckedOut is flipped rather than read
     * from the returned event, and the event is appended to the asset's activity. Activity is
     * replaced with a new map holding only the event when its events list is missing. All rows
     * refresh. On failure isCheckedOut is unchanged, so the message names the action that was
     * attempted.
     */
    private fun performCheckInOut(assetTypeDisplay: String, name: String?) {
        val id = assetData["id"] as? String
        if (id != null) {
            WebUtilities.updateCheckInOutStatusForAsset(
                this,
                id,
                name
            ) { status ->
                if (status != null) {
                    isCheckedOut = !isCheckedOut
                    currentStatus = status
                    @Suppress("UNCHECKED_CAST")
                    val activity = assetData["activity"] as? HashMap<String, Any?>
                    if (activity != null) {
                        @Suppress("UNCHECKED_CAST")
                        val events = activity["events"] as? ArrayList<Any?>
                        if (events != null) {
                            events.add(status)
                            activity["events"] = events
                            assetData["activity"] = activity
                        } else {
                            assetData["activity"] = hashMapOf("events" to arrayListOf(status))
                        }
                    } else {
                        assetData["activity"] = hashMapOf("events" to arrayListOf(status))
                    }
                    adapter?.notifyDataSetChanged()
                } else {
                    val title: String
                    val message: String
                    if (isCheckedOut) {
                        title = "Check In $assetTypeDisplay"
                        message = "We're Having Trouble Checking In Your $assetTypeDisplay. Please Try Again."
                    } else {
                        title = "Check Out $assetTypeDisplay"
                        message = "We're Having Trouble Checking Out Your $assetTypeDisplay. Please Try Again."
                    }
                    displayGeneralAlert(this, title, message)
                }
            }
        }
    }

    fun handleCheckInActivity() {
        activityMode = "activity"
        val intent = Intent(applicationContext, AssetActivityActivity::class.java)
        intent.putExtra("mode", activityMode)
        intent.putExtra("assetData", assetData as Serializable)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Adds one unit of this asset to the cart and opens CartActivity only when the callback
     * reports true; false or null shows an error, and a missing id sends nothing.
     */
    internal fun handlePurchaseAsset() {
        val id = assetData["id"] as? String
        if (id != null) {
            WebUtilities.updateCart(
                this,
                arrayListOf(
                    hashMapOf(
                        "id" to id,
                        "quantity" to 1,
                        "action" to "add"
                    )
                )
            ) { status ->
                if (status != null && status) {
                    val intent = Intent(this, CartActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                } else {
                    displayGeneralAlert(
                        this,
                        "Whoops!",
                        "We're Having Trouble Adding This Asset To Your Cart. Please Try Again."
                    )
                }
            }
        }
    }

    /**
     * Writes a text row's value into assetData using the adapter's row layout: rows before the
     * identifier count toward checkInOffset, while offset counts the identifier, Type and Owner
     * rows. Example: stock widget and check in/out on, purchase off, three types, no owner give
     * checkInOffset 2 and offset 2, so position 2 is the identifier and position 5 is input index
     * 1.
     */
    internal fun textFieldDidChange(
        field: EditText,
        position: Int
    ) {
        val showOwner = (userRole == "leader" || userRole == "super" || userRole == "admin") && assetData["user"] != null
        var offset = if (availableTypes!!.size > 1) 2 else 1
        if (showOwner) {
            offset++
        }
        val stockLevelOffset = if (showStockLevelWidget) 1 else 0
        var checkInOffset = stockLevelOffset
        if (showPurchaseOption) {
            checkInOffset++
        }
        if (checkInOutEnabled) {
            checkInOffset++
        }
        if (position == checkInOffset) {
            assetData["identifier"] = field.text.toString()
        } else {
            val index = position - offset - checkInOffset
            // Positions outside the input range are ignored, such as the Type, Owner, organization
            // and footer rows, as are non-editable inputs.
            if (index < inputArray!!.size && index >= 0) {
                val type = inputArray!![index]["type"] as String
                @Suppress("UNCHECKED_CAST")
                var ref = inputArray!![index]["ref"] as List<String>
                val editable = inputArray!![index]["editable"] as Boolean
                if (editable) {
                    val value = field.text.toString()
                    // Array inputs split on commas and trim each part, so "a, b,c" becomes
                    // ["a","b","c"] and empty text becomes [""]; every other type stores the text
                    // as typed.
                    val values = ArrayList(value.split(",").map { it.trim() })
                    @Suppress("UNCHECKED_CAST")
                    var output = assetData["data"] as HashMap<String, Any?>
                    if (ref.size > 1) {
                        for (_i in 0..ref.size - 2) {
                            val r = ref[_i]
                            if (output[r] == null) {
                                output[r] = HashMap<String, Any?>()
                            }
                            @Suppress("UNCHECKED_CAST")
                            output = output[r] as HashMap<String, Any?>
                        }
                    }
                    if (type == "array") {
                        output[ref[ref.size - 1]] = values
                    } else {
                        output[ref[ref.size - 1]] = value
                    }
                    // Same write-back as incrementStockLevel: each nested map is reattached to its
                    // parent up to the root.
                    while (ref.size > 1) {
                        ref = ref.dropLast(1)
                        @Suppress("UNCHECKED_CAST")
                        var parentMap = assetData["data"] as HashMap<String, Any?>
                        if (ref.size > 1) {
                            for (_i in 0..ref.size - 2) {
                                val r = ref[_i]
                                if (parentMap[r] == null) {
                                    parentMap[r] = HashMap<String, Any?>()
                                }
                                @Suppress("UNCHECKED_CAST")
                                parentMap = parentMap[r] as HashMap<String, Any?>
                            }
                        }
                        parentMap[ref[ref.size - 1]] = output
                        output = parentMap
                    }
                    assetData["data"] = output

                    // A quantity edit refreshes the stock widget, which is always row 0 when
                    // shown.
                    if (type == "quantity" && showStockLevelWidget) {
                        adapter?.notifyItemChanged(stockLevelOffset - 1)
                    }
                }
            }
        }
    }

    /**
     * tag picks the spinner: -1 is the Type spinner, -2 the Owner Organization spinner, and any
     * other value is an inputArray index for a choice field; row is the selected spinner row.
     */
    internal fun spinnerSelectionDidChange(
        position: Int,
        tag: Int,
        parent: AdapterView<*>?,
        view: View?,
        row: Int,
        id: Long
    ) {
        if (tag == -1) {
            val selectedTypeId = availableTypes!![row]["value"]
            selectedType = selectedTypeId
            assetData["type"] = selectedTypeId
            // Switching type rebuilds inputArray and the row flags but keeps assetData["data"], so
            // values whose keys exist in the new schema stay filled.
            populateAssetSchema()
            adapter?.notifyDataSetChanged()
        } else if (tag == -2) {
            val selectedOrganizationId = availableOrganizations[row]["id"] as? String
            selectedOrganization = selectedOrganizationId
            assetData["organizationId"] = selectedOrganizationId
        } else {
            val values = inputArray!![tag]
            var value = ""
            // Row 0 is the "Select an Option" prompt and clears the field to ""; row n maps to
            // choices[n - 1], so row 2 stores the second choice's id.
            if (row > 0) {
                @Suppress("UNCHECKED_CAST")
                val choices = values["choices"] as? ArrayList<Map<*, *>>
                if (choices != null) {
                    value = (choices[row - 1]["id"] as String?).orEmpty()
                }
            }
            val type = values["type"] as String
            @Suppress("UNCHECKED_CAST")
            var ref = values["ref"] as List<String>
            val editable = values["editable"] as Boolean
            // Only editable choice inputs are written, with the same nested write-back as
            // textFieldDidChange.
            if (editable && type == "choice") {
                @Suppress("UNCHECKED_CAST")
                var data = assetData["data"] as HashMap<String, Any?>
                if (ref.size > 1) {
                    for (_i in 0..ref.size - 2) {
                        val r = ref[_i]
                        if (data[r] == null) {
                            data[r] = HashMap<String, Any?>()
                        }
                        @Suppress("UNCHECKED_CAST")
                        data = data[r] as HashMap<String, Any?>
                    }
                }
                data[ref[ref.size - 1]] = value
                while (ref.size > 1) {
                    ref = ref.dropLast(1)
                    @Suppress("UNCHECKED_CAST")
                    var parentMap = assetData["data"] as HashMap<String, Any?>
                    if (ref.size > 1) {
                        for (_i in 0..ref.size - 2) {
                            val r = ref[_i]
                            if (parentMap[r] == null) {
                                parentMap[r] = HashMap<String, Any>()
                            }
                            @Suppress("UNCHECKED_CAST")
                            parentMap = parentMap[r] as HashMap<String, Any?>
                        }
                    }
                    parentMap[ref[ref.size - 1]] = data
                    data = parentMap
                }
                assetData["data"] = data
            }
        }
    }

    /**
     * Unless shouldAlert is false, asks before discarding edits; confirming on an asset flagged
     * isNew with an id also requests removal of that temporary asset without waiting for the
     * result.
     */
    override fun back() {
        if (shouldAlert) {
            val builder = AlertDialog.Builder(
                this
            ).setCancelable(true)
            val appName = resources.getString(R.string.app_name)
            builder.setTitle(appName)
                .setMessage(
                    "Are You Sure You Want To Cancel Editing This Asset?"
                )
                .setPositiveButton(
                    "Yes"
                ) { _: DialogInterface?, _: Int ->
                    val isNew = assetData["isNew"] as? Boolean
                    if (isNew != null && isNew) {
                        val id = assetData["id"] as? String
                        if (id != null) {
                            WebUtilities.removeTemporaryAssetsWithParameters(
                                this,
                                arrayListOf(id),
                                AssetActivityBackClosure1x1
                            )
                        }
                    }
                    // The qualified super call runs the base back() instead of this override,
                    // which would show the dialog again.
                    super@AssetActivity.back()
                    overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
                }
                .setNegativeButton("No", AssetActivityBackClosure2)
            val alertDialog = builder.create()
            alertDialog.show()
        } else {
            super.back()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
        }
    }

    /**
     * Applies the named theme colors to the screen's views.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()
        // Window.setStatusBarColor exists only from Lollipop, so older devices keep their status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        loadingView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        loadingLabel?.setTextColor(getColorWithName(this, "InstructionText"))
        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate() gives each tinted drawable its own state, so the filter does not spread to
        // other views sharing that drawable.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)
        saveButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))
        saveButton?.setTextColor(getColorWithName(this, "White"))
        optionsButton?.setTextColor(getColorWithName(this, "SecondaryButton"))
        setColorFilter(progressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(
            loadingProgressIndicator?.indeterminateDrawable?.mutate(),
            getColorWithName(this, "InstructionText"),
            null
        )
        // Refreshes the rows so each bound holder reapplies its colors.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Maps each position to a row kind and binds it; setupEnumerateView does both jobs, returning
     * only the view type when enumerate is true and binding the holder otherwise.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@AssetActivity) {
        val activity = this@AssetActivity
        /**
         * Row kind ids returned by setupEnumerateView and matched in onCreateViewHolder; each must
         * stay distinct.
         */
        private var CHECK_IN_OUT_VIEW = 0
        private val IMAGE_VIEW = 1
        private val FIELD_VIEW = 2
        private val FIELD_VIEW_NUMERIC = 3
        private val FIELD_VIEW_NUMERIC_DOUBLE = 4
        private val FIELD_SPINNER_VIEW = 5
        private val FOOTER_VIEW = 6
        private val ASSET_FOOTER_VIEW = 7
        private val STOCK_LEVEL_WIDGET = 8
        private val PURCHASE_OPTION = 9

        /**
         * Counts the identifier row and the footer, one row per true flag or extra row, and one
         * per input. Example: admin user, three types, owner shown, check in/out only, five inputs
         * give 2 + 1 + 1 + 1 + 1 + 5 = 11 rows, with Owner Organization at 9 and the footer at 10.
         */
        fun numberOfRowsInTable(): Int {
            var rows = 2
            val showOwner = (userRole == "leader" || userRole == "super" || userRole == "admin") && assetData["user"] != null
            if (availableTypes!!.size > 1) {
                rows++
            }
            if (showOwner) {
                rows++
            }
            if (showStockLevelWidget) {
                rows++
            }
            if (showPurchaseOption) {
                rows++
            }
            if (checkInOutEnabled) {
                rows++
            }
            if (userRole == "super" || userRole == "admin") {
                rows++
            }
            return rows + inputArray!!.size
        }

        override fun getItemCount(): Int {
            return numberOfRowsInTable()
        }

        // Row order: stock level, purchase option, check in/out, identifier, type, owner,
        // schema inputs, owner organization, footer
        override fun setupEnumerateView(
            holder: RecyclerView.ViewHolder?,
            position: Int,
            enumerate: Boolean
        ): Int {
            // showOwner must match numberOfRowsInTable and textFieldDidChange; anonymous only
            // decides which footer is shown.
            val showOwner = (userRole == "leader" || userRole == "super" || userRole == "admin") && assetData["user"] != null
            val anonymous = AppDelegate.instance.isAnonymous() && !assetIsNew
            // offset counts the identifier, Type and Owner rows, and this same object is handed to
            // the choice spinner's listener.
            val offset = AtomicReference<Int?>(1)
            if (availableTypes!!.size > 1) {
                offset.set(offset.get()!! + 1)
            }
            if (showOwner) {
                offset.set(offset.get()!! + 1)
            }
            // Leading rows fill positions 0 to checkInOffset - 1 in the order stock level,
            // purchase, check in/out; each offset is one past its row, so a disabled row repeats
            // the previous value. Example: purchase alone puts purchase at 0 and the identifier at
            // 1.
            val stockLevelOffset = if (showStockLevelWidget) 1 else 0
            val purchaseOffset = if (showPurchaseOption) stockLevelOffset + 1 else stockLevelOffset
            val checkInOffset = if (checkInOutEnabled) purchaseOffset + 1 else purchaseOffset
            if (stockLevelOffset > 0 && position == stockLevelOffset - 1) {
                if (enumerate) {
                    return STOCK_LEVEL_WIDGET
                }
                holder as NumericLevelWidgetViewHolder
                holder.setupColorsForView(this@AssetActivity)
                var quantity = "0"
                // Shows the value of the last quantity input that has one, or "0" when none does.
                for (i in inputArray!!.indices) {
                    val type = inputArray!![i]["type"] as String
                    @Suppress("UNCHECKED_CAST")
                    val ref = inputArray!![i]["ref"] as List<String>
                    if (type == "quantity") {
                        var data = assetData["data"] as Map<*, *>
                        for (_i in ref.indices) {
                            val r = ref[_i]
                            val value = data[r]
                            if (value is String) {
                                quantity = value
                            } else if (value is Map<*, *>) {
                                data = value
                            }
                        }
                    }
                }
                holder.fieldLabel.text = "Stock Level"
                holder.valueLabel.text = quantity
                holder.incrementListener = AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure(this)
                holder.decrementListener = AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure2(this)
            } else if (purchaseOffset > 0 && position == purchaseOffset - 1) {
                if (enumerate) {
                    return PURCHASE_OPTION
                }
                holder as ButtonWidgetViewHolder
                holder.setupColorsForView(this@AssetActivity)
                // Button label comes from features.purchase_option_configuration.flow_action and
                // defaults to "Purchase Asset".
                val configuration = AppDelegate.instance.getConfiguration()
                var flowAction: String? = null
                if (configuration != null) {
                    val purchaseOptionConfiguration =
                        configuration["features"]?.get("purchase_option_configuration") as? Map<*, *>
                    if (purchaseOptionConfiguration != null) {
                        flowAction = purchaseOptionConfiguration["flow_action"] as? String
                    }
                }
                if (flowAction == null) {
                    flowAction = "Purchase Asset"
                }
                holder.actionButton.text = flowAction
                holder.actionListener = AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure3(this)
            } else if (checkInOffset > 0 && position == checkInOffset - 1) {
                if (enumerate) {
                    return CHECK_IN_OUT_VIEW
                }
                holder as CheckInOutViewHolder
                holder.setupColorsForView(this@AssetActivity)
                // Name and date come from currentStatus; the date shows abbreviated month, day and
                // year followed by 12-hour time, and when checked in only the status line is
                // visible.
                val data = currentStatus?.get("data") as? Map<*, *>
                val date = currentStatus?.get("date") as? Date
                var name = ""
                var dateTxt = ""
                if (data != null) {
                    name = data["name"] as? String ?: ""
                }
                if (date != null) {
                    dateTxt = DateFormat.format("MMM d, yyyy 'at' h:mm a", date).toString()
                }
                if (isCheckedOut) {
                    holder.statusField.text = "Checked Out"
                    holder.nameField.text = name
                    holder.dateField.text = dateTxt
                    holder.statusLabel.visibility = View.VISIBLE
                    holder.statusField.visibility = View.VISIBLE
                    holder.divider1.visibility = View.VISIBLE
                    holder.nameLabel.visibility = View.VISIBLE
                    holder.nameField.visibility = View.VISIBLE
                    holder.divider2.visibility = View.VISIBLE
                    holder.dateLabel.visibility = View.VISIBLE
                    holder.dateField.visibility = View.VISIBLE
                } else {
                    holder.statusField.text = "Checked In"
                    holder.statusLabel.visibility = View.VISIBLE
                    holder.statusField.visibility = View.VISIBLE
                    holder.divider1.visibility = View.GONE
                    holder.nameLabel.visibility = View.GONE
                    holder.nameField.visibility = View.GONE
                    holder.divider2.visibility = View.GONE
                    holder.dateLabel.visibility = View.GONE
                    holder.dateField.visibility = View.GONE
                }
                val configuration = AppDelegate.instance.getConfiguration()
                if (configuration != null) {
                    val schemas = configuration["scan"]!!["type_schemas"] as Map<*, *>
                    val assetTypeDisplay = (schemas[selectedType] as Map<*, *>)["display"] as String
                    // The label names the next step: "Check In" while checked out, "Check Out"
                    // otherwise.
                    val action = if (isCheckedOut) "In" else "Out"
                    holder.actionLabel.text = "Check $action $assetTypeDisplay"
                }
                holder.actionListener = AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure4(this)
                holder.activityListener = AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure5(this)
            } else if (position == checkInOffset) {
                if (enumerate) {
                    return FIELD_VIEW
                }
                holder as FieldViewHolder
                holder.setupColorsForView(this@AssetActivity)
                // Identifier row, always directly after the leading rows; its prompt comes from
                // scan.general, and assetData must hold a String identifier by now or the cast
                // throws.
                val configuration = AppDelegate.instance.getConfiguration()
                if (configuration != null) {
                    @Suppress("UNCHECKED_CAST")
                    val schema: Map<String, Any?> =
                        configuration["scan"]?.get("general") as Map<String, Any>
                    holder.label.text = schema["prompt"] as String
                    holder.setViewValue(assetData["identifier"] as String, position)
                    holder.updateFieldLabel(false)
                    holder.field.isEnabled = true
                    holder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    holder.textChangedListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure6(this, holder, position)
                    holder.fieldActionListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure7(this, holder, position)
                }
            } else if (position == checkInOffset + 1 && availableTypes!!.size > 1) {
                if (enumerate) {
                    return FIELD_SPINNER_VIEW
                }
                holder as FieldViewHolder
                holder.setupColorsForView(this@AssetActivity)
                holder.label.text = "Type"
                // The selection is the asset type's index in availableTypes; an unknown type
                // selects row 0 but shows an empty value.
                val value = assetData["type"] as? String
                var selection =
                    availableTypes!!.indexOfFirst {
                        it["value"] as String == value
                    }
                val display: String
                if (selection < 0) {
                    selection = 0
                    display = ""
                } else {
                    display = availableTypes!![selection]["display"] as String
                }
                holder.setViewValue(display, position)
                val adapter =
                    TypeSpinnerAdapter(this@AssetActivity, availableTypes!!)
                holder.spinner.adapter = adapter
                holder.spinner.setSelection(selection, false)
                holder.updateFieldLabel(false)
                holder.spinnerChangedListener =
                    AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure8(this, position)
            } else if ((position == checkInOffset + 2 && availableTypes!!.size > 1 && showOwner) ||
                (position == checkInOffset + 1 && availableTypes!!.size <= 1 && showOwner)
            ) {
                if (enumerate) {
                    return FIELD_VIEW
                }
                // Owner row comes after Type, or directly after the identifier when there is only
                // one type; it is read-only and needs a String user.
                holder as FieldViewHolder
                holder.setupColorsForView(this@AssetActivity)
                holder.label.text = "Owner"
                holder.setViewValue(assetData["user"] as String, position)
                holder.updateFieldLabel(false)
                holder.field.isEnabled = false
                holder.textChangedListener =
                    AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure9(this, holder, position)
                holder.fieldActionListener =
                    AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure10(this, holder, position)
            } else if (position - offset.get()!! - checkInOffset < inputArray!!.size) {
                val values = inputArray!![position - offset.get()!! - checkInOffset]
                val prompt = values["prompt"] as? String
                val type = values["type"] as String
                @Suppress("UNCHECKED_CAST")
                val ref = values["ref"] as List<String>
                val editable = values["editable"] as Boolean
                var data = assetData["data"] as Map<*, *>
                val output = AtomicReference<String?>("")
                for (_i in ref.indices) {
                    val r = ref[_i]
                    val value = data[r]
                    if (value is List<*>) {
                        for (j in value.indices) {
                            if (j != 0) {
                                output.set(output.get() + ", ")
                            }
                            output.set(output.get() + value[j] as String?)
                        }
                    } else if (value is String) {
                        output.set(value)
                    } else if (value is Map<*, *>) {
                        data = value
                    }
                }
                if (type == "image") {
                    if (enumerate) {
                        return IMAGE_VIEW
                    }
                    holder as ImageFieldViewHolder
                    holder.setupColorsForView(this@AssetActivity)
                    // URLs are switched to https before the cache lookup, so cached keys are
                    // https; on a miss, closure 11 runs in a GlobalScope coroutine with the URL
                    // and holder, and an empty value sets nothing on the image view.
                    if (output.get()!!.isNotEmpty()) {
                        output.set(output.get()!!.replace("http://", "https://"))
                        val cached = imageCache[output.get()!!]
                        if (cached != null) {
                            holder.imageView.setImageBitmap(null)
                            holder.imageView.setImageBitmap(cached)
                        } else {
                            GlobalScope.launch(
                                block = AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure11(
                                    this, output, holder
                                )
                            )
                        }
                    }
                } else if (type == "choice") {
                    if (enumerate) {
                        return FIELD_SPINNER_VIEW
                    }
                    holder as FieldViewHolder
                    holder.setupColorsForView(this@AssetActivity)
                    holder.label.text = prompt
                    @Suppress("UNCHECKED_CAST")
                    val choices = values["choices"] as? List<Map<*, *>>
                    // Example: choices a, b, c with stored id b give p 1, so the field shows b's
                    // value and the spinner selects row 2; no match selects row 0 with an empty
                    // field.
                    if (choices != null) {
                        // The spinner's first row is the "Select an Option" prompt
                        var p = choices.indexOfFirst {
                            it["id"] == output.get()
                        }
                        val display: String
                        if (p < 0) {
                            p = 0
                            display = ""
                        } else {
                            display = choices[p]["value"] as String
                            p++
                        }
                        holder.setViewValue(display, position)
                        val adapter = PropertySpinnerAdapter(
                            this@AssetActivity, choices, "Select an Option"
                        )
                        holder.spinner.adapter = adapter
                        holder.spinner.setSelection(p, false)
                        holder.updateFieldLabel(false)
                    }
                    // Non-editable choices get a disabled spinner; the listener receives the same
                    // offset object used for this row's index.
                    holder.spinner.isEnabled = editable
                    holder.spinnerChangedListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure12(
                            this,
                            position,
                            offset,
                            checkInOffset
                        )
                } else if (type == "number" || type == "quantity" || type == "stockLevelThreshold") {
                    if (enumerate) {
                        return FIELD_VIEW_NUMERIC
                    }
                    // number, quantity and stockLevelThreshold share the numeric row with signed
                    // decimal input.
                    holder as FieldViewHolder
                    holder.setupColorsForView(this@AssetActivity)
                    holder.label.text = prompt
                    holder.setViewValue(output.get()!!, position)
                    holder.updateFieldLabel(false)
                    holder.field.isEnabled = editable
                    holder.field.inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    holder.textChangedListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure13(this, holder, position)
                    holder.fieldActionListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure14(this, holder, position)
                } else if (type == "price") {
                    if (enumerate) {
                        return FIELD_VIEW_NUMERIC_DOUBLE
                    }
                    holder as FieldViewHolder
                    holder.setupColorsForView(this@AssetActivity)
                    // The label adds the currency code, "USD" when the input has none, giving for
                    // example "Cost (USD)".
                    val currency = if (values["currency"] != null) {
                        values["currency"] as String
                    } else {
                        "USD"
                    }
                    holder.label.text = "$prompt ($currency)"
                    holder.setViewValue(output.get()!!, position)
                    holder.updateFieldLabel(false)
                    holder.field.isEnabled = editable
                    holder.field.inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    holder.textChangedListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure15(this, holder, position)
                    holder.fieldActionListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure16(this, holder, position)
                } else {
                    if (enumerate) {
                        return FIELD_VIEW
                    }
                    // Any other type gets a plain text row; array values appear comma-joined here
                    // and are split again by textFieldDidChange.
                    holder as FieldViewHolder
                    holder.setupColorsForView(this@AssetActivity)
                    holder.label.text = prompt
                    holder.setViewValue(output.get()!!, position)
                    holder.updateFieldLabel(false)
                    holder.field.isEnabled = editable
                    holder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    holder.textChangedListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure17(this, holder, position)
                    holder.fieldActionListener =
                        AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure18(this, holder, position)
                }
            } else if ((userRole == "super" || userRole == "admin") && position == numberOfRowsInTable() - 2) {
                if (enumerate) {
                    return FIELD_SPINNER_VIEW
                }
                // Owner Organization row, second to last for super and admin users. Before
                // organizations load, it shows the asset's organization text and the spinner stays
                // disabled. Afterwards it selects selectedOrganization, or row 0 with an empty
                // value if that id is missing from the list.
                holder as FieldViewHolder
                holder.setupColorsForView(this@AssetActivity)
                holder.label.text = "Owner Organization"
                val value = assetData["organization"] as? String
                if (ownerOrgIsEnabled) {
                    var selection =
                        availableOrganizations.indexOfFirst {
                            it["id"] as String == selectedOrganization
                        }
                    val display: String
                    if (selection < 0) {
                        selection = 0
                        display = ""
                    } else {
                        display = availableOrganizations[selection]["name"] as String
                    }
                    holder.setViewValue(display, position)
                    val adapter =
                        OrganizationSpinnerAdapter(
                            this@AssetActivity,
                            availableOrganizations
                        )
                    holder.spinner.adapter = adapter
                    holder.spinner.setSelection(selection, false)
                } else if (value != null) {
                    holder.setViewValue(value, position)
                }
                holder.updateFieldLabel(false)
                holder.spinner.isEnabled = ownerOrgIsEnabled
                holder.spinnerChangedListener =
                    AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure19(this, position)
            } else if (!showOwner && !anonymous) {
                // Plain options footer unless the owner row is shown or an anonymous user views an
                // existing asset; it returns even when binding.
                return FOOTER_VIEW
            } else {
                if (enumerate) {
                    return ASSET_FOOTER_VIEW
                }
                // Asset footer whose delete button is labeled with deleteTitle.
                holder as AssetFooterViewHolder
                holder.setupColorsForView(this@AssetActivity)
                holder.actionListener = AssetActivityRecyclerViewAdapterSetupEnumerateViewClosure20(this)
                holder.deleteButton.text = deleteTitle
            }
            // With enumerate false, every branch that does not return earlier ends here, so the
            // result is always FOOTER_VIEW.
            return FOOTER_VIEW
        }

        /**
         * Inflates the layout for each row kind; the three field kinds and the spinner kind share
         * list_item_field and differ only in FieldViewHolder's constructor flags, while
         * FOOTER_VIEW and any unknown type get the options footer.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            var holder: RecyclerView.ViewHolder
            val inflater = LayoutInflater.from(parent.context)
            if (viewType == CHECK_IN_OUT_VIEW) {
                val v = inflater.inflate(
                    R.layout.list_item_check_in_out, parent, false
                )
                holder = CheckInOutViewHolder(v)
            } else if (viewType == STOCK_LEVEL_WIDGET) {
                val v = inflater.inflate(
                    R.layout.list_item_numeric_level_widget, parent, false
                )
                holder = NumericLevelWidgetViewHolder(v)
            } else if (viewType == PURCHASE_OPTION) {
                val v = inflater.inflate(
                    R.layout.list_item_button_widget, parent, false
                )
                holder = ButtonWidgetViewHolder(v)
            } else if (viewType == IMAGE_VIEW) {
                val v = inflater.inflate(
                    R.layout.list_item_image_field, parent, false
                )
                holder = ImageFieldViewHolder(v)
            } else if (viewType == FIELD_VIEW) {
                val v = inflater.inflate(
                    R.layout.list_item_field, parent, false
                )
                holder = FieldViewHolder(v, this@AssetActivity, false, false)
            } else if (viewType == FIELD_VIEW_NUMERIC) {
                val v = inflater.inflate(
                    R.layout.list_item_field, parent, false
                )
                holder = FieldViewHolder(v, this@AssetActivity, false, true)
            } else if (viewType == FIELD_VIEW_NUMERIC_DOUBLE) {
                val v = inflater.inflate(
                    R.layout.list_item_field, parent, false
                )
                holder = FieldViewHolder(v, this@AssetActivity, false, true, true)
            } else if (viewType == FIELD_SPINNER_VIEW) {
                val v = inflater.inflate(
                    R.layout.list_item_field, parent, false
                )
                holder = FieldViewHolder(v, this@AssetActivity, true, false)
            } else if (viewType == ASSET_FOOTER_VIEW) {
                val v = inflater.inflate(
                    R.layout.list_item_asset_footer, parent, false
                )
                holder = AssetFooterViewHolder(v)
            } else {
                val v = inflater.inflate(
                    R.layout.list_item_options_footer_medium, parent, false
                )
                holder = FooterViewHolder(v)
            }
            return holder
        }
    }
}
