/*
 * Shows the event list for one asset passed in the intent's "assetData" extra. In "history" mode
 * it lists every event; in any other mode it lists only check-in and check-out events. onCreate
 * reads the mode and asset and resolves a display name for the asset type from the app
 * configuration. If the asset has no "activity" entry, it fetches the asset through WebUtilities,
 * and a swipe-to-refresh runs the same fetch. Each fetch result replaces assetData, then
 * updateTableDisplay rebuilds activityArray, which the inner adapter renders as rows plus one
 * trailing footer.
 */
package com.pelvirix.pelvirix.components.asset

import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetActivityViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder

import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssetActivityActivity : BaseActivity(), View.OnClickListener {

    /**
     * "history" shows every event. Any other value, including null when the "mode" extra is
     * absent, keeps only check_in and check_out events.
     */
    private var activityMode: String? = ""
    /**
     * Keys read here are "id", "type" and "activity". A successful fetch replaces the whole map.
     */
    var assetData: Map<String, Any>? = null
    /**
     * Set to true only when onCreate finds no "activity" entry. It is cleared in every path of
     * fetchAssetData.
     */
    var isLoading: Boolean = false

    /**
     * Interpolated into the action texts and into every empty-label message. It stays "Asset" when
     * the configuration or the asset's type is missing.
     */
    private var assetType: String = "Asset"
    /**
     * Replaced with a new list on each updateTableDisplay call. The adapter reads it directly for
     * its count and rows.
     */
    private var activityArray: ArrayList<Map<*, *>> = ArrayList()

    // Views
    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var emptyLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var recyclerView: RecyclerView? = null
    private var refreshControl: SwipeRefreshLayout? = null
    private var adapter: RecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_asset_activity)
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        emptyLabel = findViewById(R.id.empty_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        refreshControl = findViewById(R.id.swipe_refresh)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)
        refreshControl?.setOnRefreshListener { fetchAssetData() }

        activityMode = intent.getStringExtra("mode")
        // The extra must be present, because casting a null result to this non-null map type
        // throws.
        assetData = intent.extras?.get("assetData") as Map<String, Any>
        val configuration = AppDelegate.instance.getConfiguration()
        val type = assetData?.get("type") as? String
        if (configuration != null && type != null) {
            // Walks configuration["scan"]["type_schemas"][type]["display"]. Every cast is
            // non-null, so a missing level or a non-map value throws instead of keeping the
            // default.
            assetType = ((configuration["scan"]!!["type_schemas"] as Map<*, *>)[type] as Map<*, *>)["display"] as String
        }
        if (activityMode == "history") {
            titleLabel?.text = "Asset History"
        } else {
            titleLabel?.text = "Asset Activity"
        }

        // An asset passed without events starts in the loading state, so the first display shows
        // the loading text instead of an empty-state message.
        if (assetData!!["activity"] == null) {
            isLoading = true
        }
        // The adapter is still null at this point, so this call only sets the label and list
        // visibility. The adapter created below reads activityArray when it binds.
        updateTableDisplay()
        if (isLoading) {
            // The fetch starts off the main thread. View updates happen only through runOnUiThread
            // inside fetchAssetData.
            GlobalScope.launch {
                fetchAssetData()
            }
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onClick(v: View) {
        if (v.id == R.id.back_button) {
            back()
        }
    }

    /**
     * With no string "id", no request is made and the screen leaves the loading state. A null
     * fetch result keeps the previous assetData but still clears isLoading.
     */
    private fun fetchAssetData() {
        val assetId = assetData?.get("id") as? String
        assetId?.let {
            WebUtilities.fetchAssetWithId(this, it) { data ->
                data?.let { assetData = it }
                isLoading = false
                // Posted to the UI thread because updateTableDisplay touches views and the refresh
                // control.
                runOnUiThread { updateTableDisplay() }
            }
        } ?: run {
            isLoading = false
            runOnUiThread { updateTableDisplay() }
        }
    }

    internal fun updateTableDisplay() {
        // A new list each time keeps repeated refreshes from adding duplicate rows.
        activityArray = ArrayList()
        val activity = assetData?.get("activity") as? Map<*, *>
        activity?.let {
            val events = it["events"] as? List<*>
            events?.let { events ->
                for (item in events) {
                    // Every event must be a map, or this cast throws.
                    val eventData = item as Map<*, *>
                    if (activityMode == "history") {
                        activityArray.add(eventData)
                    } else {
                        val eventAction = eventData["action"] as? String
                        // For events [scan, check_out, edit, check_in], this keeps 2 rows, while
                        // history mode keeps all 4.
                        if (eventAction == "check_in" || eventAction == "check_out") {
                            activityArray.add(eventData)
                        }
                    }
                }
            }
        }

        // Only the list's visibility changes here. The label text is always set, and it reads as
        // the loading message until the fetch finishes.
        if (isLoading) {
            recyclerView?.visibility = View.INVISIBLE
            emptyLabel?.text = "Loading $assetType Activity..."
        } else {
            if (activityMode == "history") {
                emptyLabel?.text = "This $assetType Hasn't Been Updated Yet. Begin The Edit Process To See Updates."
            } else {
                emptyLabel?.text = "This $assetType Hasn't Been Checked Out Yet. Begin The Check-Out Process To See Updates."
            }
            if (activityArray.size == 0) {
                recyclerView?.visibility = View.INVISIBLE
            } else {
                recyclerView?.visibility = View.VISIBLE
            }
        }

        // The refresh control must be bound, which onCreate does before any call here.
        val refreshControl = refreshControl!!
        if (refreshControl.isRefreshing) {
            refreshControl.isRefreshing = false
        }

        // Rebinds every row plus the footer, since getItemCount reads the rebuilt list.
        adapter?.notifyDataSetChanged()
    }

    override fun back() {
        super.back()

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // statusBarColor is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emptyLabel?.setTextColor(getColorWithName(this, "InstructionText"))

        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate() gives this view its own drawable state, so the color filter does not change
        // other views that share the same drawable.
        val backContainerBackground = backButtonContainer?.background?.mutate()
        setColorFilter(backContainerBackground, getColorWithName(this, "White"), null)
        val backIconBackground = backIcon?.background?.mutate()
        setColorFilter(backIconBackground, getColorWithName(this, "DarkGrey"), null)

        // Rebinding reapplies per-row colors, because binding an activity row calls the holder's
        // setupColorsForView.
        adapter?.notifyDataSetChanged()
    }

    /**
     * An inner class, so it reads activityArray and assetType from the activity at bind time.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@AssetActivityActivity) {

        private var ACTIVITY_VIEW = 0
        private val FOOTER_VIEW = 1

        override fun getItemCount(): Int {
            // The extra item is the footer, so an empty list still has a count of 1.
            return activityArray.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val viewHolder : RecyclerView.ViewHolder
            // Any view type other than ACTIVITY_VIEW produces a footer.
            if (viewType == ACTIVITY_VIEW) {
                val listItem = inflater.inflate(R.layout.list_item_asset_activity, parent, false)
                viewHolder = AssetActivityViewHolder(listItem)
            } else {
                val listItem = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                viewHolder = FooterViewHolder(listItem)
            }
            return viewHolder
        }

        /**
         * With enumerate true, it only reports the view type and leaves the holder untouched.
         * Otherwise it binds the row. With 3 entries, positions 0 to 2 are activity rows and
         * position 3 is the footer.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if (position < activityArray.size) {
                if (enumerate) {
                    return ACTIVITY_VIEW
                }

                // Assumes the holder at an activity position was created for ACTIVITY_VIEW.
                val viewHolder = holder as AssetActivityViewHolder
                viewHolder.setupColorsForView(this@AssetActivityActivity)

                val activityEntry = activityArray[position]

                val eventAction = activityEntry["action"] as? String
                var userName = activityEntry["user_name"] as? String
                val date = activityEntry["date"] as? Date

                // An unknown or missing action leaves the action text empty.
                var actionText = ""
                if (eventAction != null) {
                    when (eventAction) {
                        "scan" -> actionText = "$assetType Scanned"
                        "create" -> actionText = "$assetType Created"
                        "check_in" -> actionText = "Checked In"
                        "check_out" -> {
                            actionText ="Checked Out"
                            val activityData = activityEntry["data"] as? Map<*, *>
                            activityData?.let {
                                val checkOutType = it["name"] as? String
                                checkOutType?.let {
                                    // For example, data {"name": "Loan"} gives "Checked Out -
                                    // Loan".
                                    actionText = "Checked Out - $checkOutType"
                                }
                            }
                        }
                        "edit" -> actionText = "$assetType Edited"
                        "stock_level_updated" -> {
                            actionText = "Stock Level Updated"
                            val activityData = activityEntry["data"] as? Map<*, *>
                            activityData?.let {
                                val previousStockLevel = it["pre_stock_level"] as? String
                                val postStockLevel = it["post_stock_level"] as? String
                                // Both levels must be strings, so numeric values fall back to the
                                // plain text. Values "5" and "3" give "Stock Level Updated (5 ->
                                // 3)".
                                if (previousStockLevel != null && postStockLevel != null) {
                                    actionText = "Stock Level Updated ($previousStockLevel -> $postStockLevel)"
                                }
                            }
                        }
                    }
                }

                // A suffix is added only for the platforms "ios", "web" and "android". Any other
                // platform leaves the name as is, and a missing name shows blank.
                if (userName != null) {
                    val platformType = activityEntry["platform"] as? String
                    platformType?.let {
                        when (it) {
                            "ios" -> {
                                userName = "$userName (iOS)"
                            }
                            "web" -> {
                                userName = "$userName (Web)"
                            }
                            "android" -> {
                                userName = "$userName (Android)"
                            }
                        }
                    }
                } else {
                    userName = ""
                }

                var dateText = ""
                if (date != null) {
                    // Only a java.util.Date is formatted, so a date stored as a string or number
                    // shows blank. The output is the abbreviated month, day and year, then 12-hour
                    // time with AM/PM.
                    dateText = DateFormat.format("MMM d, yyyy 'at' h:mm a", date).toString()
                }

                viewHolder.actionField.text = actionText
                viewHolder.userField.text = userName
                viewHolder.dateField.text = dateText
            } else {
                return FOOTER_VIEW
            }
            return FOOTER_VIEW
        }
    }
}
