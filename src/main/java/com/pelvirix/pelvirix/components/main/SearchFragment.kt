/*
 * Shows the user's asset library as a scrolling list with a search field, a profile or demo-exit
 * button, and an optional cart button. fetchAssetsForUser requests pages from WebUtilities and
 * appends them to assetArray, which is copied into displayArray. updateTableDisplay then refreshes
 * the RecyclerViewAdapter, which reads displayArray whenever it binds a row. Typing runs
 * performSearch: it filters assetArray locally by searchTag, then schedules performGlobalSearch
 * after Constants.searchDelay, which merges server matches into displayArray only. Rows are built
 * from the configuration's type schemas, with a stock gauge, expandable detail fields and images
 * held in a small LruCache. The flags isSearching, isFetching and shouldReload decide when a
 * fetched page may change the list.
 */
package com.pelvirix.pelvirix.components.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.TransitionManager
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.getPx
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.shared.BaseFragment
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.AssetViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder

import java.io.Serializable
import java.net.URL
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles clicks on its own buttons and backgrounds through onClick, which dispatches on the view
 * id.
 */
class SearchFragment : BaseFragment(), View.OnClickListener {

    private var emptyView: RelativeLayout? = null
    private var recyclerViewBG: View? = null
    var navigationBar: RelativeLayout? = null
    private var profileButtonContainer: CardView? = null
    private var cartButtonContainer: CardView? = null
    private var searchFieldContainer: CardView? = null
    private var recyclerView: RecyclerView? = null
    private var refreshControl: SwipeRefreshLayout? = null
    private var progressIndicator: ProgressBar? = null
    private var emptyLabel: TextView? = null
    private var emptyInstructionLabel: TextView? = null
    private var searchField: EditText? = null
    private var profileIcon: View? = null
    private var profileButton: Button? = null
    private var cartIcon: View? = null
    private var cartButton: Button? = null

    /**
     * Set by reloadAssets and consumed by the next fetch callback. That callback starts assetArray
     * and expandedRows afresh before adding its page, so the old rows stay on screen until the
     * first new page arrives.
     */
    private var shouldReload = false
    /**
     * Positions in displayArray whose detail section is open. They are positions, not ids, so they
     * only hold until displayArray is rebuilt; search and reload reset the list for that reason.
     */
    private var expandedRows: ArrayList<Int>? = null
    /**
     * Built in onCreateView before the adapter is created, and used by the adapter for the detail
     * labels and values it creates at bind time.
     */
    lateinit var labelTypeface: Typeface
    lateinit var fieldTypeface: Typeface

    private var adapter: RecyclerViewAdapter? = null
    /**
     * Every page fetched so far, in fetch order. Local filtering always starts from this list.
     */
    private var assetArray: ArrayList<HashMap<String, Any>>? = null
    /**
     * The rows actually shown. The adapter's item count is its size plus one footer row.
     */
    private var displayArray: ArrayList<HashMap<String, Any>>? = null
    private var selectedAssetData: HashMap<String, Any>? = null
    /**
     * Stays -1 until editAsset records a row position. That position indexes displayArray, not
     * assetArray.
     */
    private var selectedIndex = -1
    /**
     * Index of the next page to request. It only advances when a page comes back non-empty.
     */
    private var currentPageNumber = 0
    /**
     * True while the search field holds a non-empty query. It blocks fetchAssetsForUser so that a
     * page arriving mid-search cannot replace the filtered displayArray with the unfiltered list.
     */
    private var isSearching = false
    /**
     * Prevents overlapping page requests. The scroll listener calls fetchAssetsForUser on every
     * scroll event at the bottom of the list.
     */
    private var isFetching = false
    /**
     * Starts unbounded and is lowered to the first page number that comes back empty. That ends
     * paging until reloadAssets resets it.
     */
    private var maxPageNumber = Integer.MAX_VALUE
    /**
     * Pending server search. It is cancelled on every text change, so only a query left unchanged
     * for Constants.searchDelay reaches performGlobalSearch.
     */
    private var globalSearchTimer: Timer? = null
    /**
     * LruCache without a sizeOf override counts entries, so this holds at most five bitmaps, keyed
     * by their https URL.
     */
    private var imageCache = LruCache<String, Bitmap>(5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        // Setup view elements
        bgView = view.findViewById(R.id.bg_view)
        emptyView = view.findViewById(R.id.empty_view)
        recyclerViewBG = view.findViewById(R.id.recycler_view_bg)
        navigationBar = view.findViewById(R.id.navigation_bar)
        profileButtonContainer = view.findViewById(R.id.profile_button_container)
        cartButtonContainer = view.findViewById(R.id.cart_button_container)
        searchFieldContainer = view.findViewById(R.id.search_field_container)
        emptyLabel = view.findViewById(R.id.empty_label)
        emptyInstructionLabel = view.findViewById(R.id.empty_instruction_label)
        searchField = view.findViewById(R.id.search_field)
        profileButton = view.findViewById(R.id.profile_button)
        cartButton = view.findViewById(R.id.cart_button)
        profileIcon = view.findViewById(R.id.profile_icon)
        cartIcon = view.findViewById(R.id.cart_icon)
        progressIndicator = view.findViewById(R.id.progress_indicator)
        refreshControl = view.findViewById(R.id.swipe_refresh)
        recyclerView = view.findViewById(R.id.recycler_view)

        profileButton?.setOnClickListener(this)
        cartButton?.setOnClickListener(this)
        bgView?.setOnClickListener(this)
        emptyView?.setOnClickListener(this)

        // Anonymous users get the back icon, because handleLeftButton offers to end the demo for
        // them instead of opening the account screen.
        if (AppDelegate.instance.isAnonymous()) {
            profileIcon?.background = ResourcesCompat.getDrawable(requireActivity().resources, R.drawable.web_back_icon, null)
        } else {
            profileIcon?.background = ResourcesCompat.getDrawable(requireActivity().resources, R.drawable.profile_icon, null)
        }

        labelTypeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.brand_font_semibold), Typeface.NORMAL)
        fieldTypeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.brand_font_medium), Typeface.NORMAL)

        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter

        // The event is null when the soft keyboard's action key fires, so hardware key events are
        // ignored. Returning false leaves the action unconsumed, so the default handling still
        // runs.
        searchField?.setOnEditorActionListener { _, actionID, event ->
            if (event == null) {
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    areaTapped()
                }
            }
            return@setOnEditorActionListener false
        }
        // Every keystroke runs performSearch at once. The local filter is immediate, and only the
        // server search inside it is delayed.
        searchField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@SearchFragment.performSearch(s.toString())
            }
        })

        // The cart stays hidden unless features.show_purchase_option is the Boolean true. A
        // missing config, a missing key, a non-Boolean value or false all leave it gone.
        cartButtonContainer?.visibility = View.GONE
        val config = AppDelegate.instance.getConfiguration()
        if (config != null) {
            val features = config["features"]
            if (features != null) {
                val showPurchase = features["show_purchase_option"] as? Boolean
                if (showPurchase == true) {
                    cartButtonContainer?.visibility = View.VISIBLE
                }
            }
        }

        // Loading state for the empty view. updateTableDisplay replaces it with the no-match text
        // the first time it finds the progress indicator visible.
        emptyLabel?.text = "Loading Your Assets..."
        emptyInstructionLabel?.visibility = View.GONE
        progressIndicator?.visibility = View.VISIBLE

        // Pull-to-refresh goes through the same reset as the first load. updateTableDisplay turns
        // the spinner off when a page arrives.
        refreshControl?.setOnRefreshListener { this@SearchFragment.reloadAssets() }

        // Both lists must exist before loading starts: performSearch does nothing while
        // displayArray is null, and the fetch callback copies assetArray.
        assetArray = ArrayList()
        displayArray = ArrayList()
        reloadAssets()

        // Load the next page once the list is scrolled to the bottom
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list cannot move further down. The page
                // check skips calls after the last page, and fetchAssetsForUser's own guards drop
                // repeats while a request is in flight.
                if (!recyclerView.canScrollVertically(1) && currentPageNumber < maxPageNumber) {
                    this@SearchFragment.fetchAssetsForUser()
                }
            }
        })

        // Pads the navigation bar's top by the system window inset, keeping its other padding, so
        // its content sits below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar!!) { v, insets ->
            v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
            insets
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // A row index above -1 flagged in AppDelegate is removed from displayArray. The map that
        // comes out is then removed from assetArray by equality, and the flag is reset to -1 so
        // the removal happens once.
        if (AppDelegate.instance.shouldRemoveRowAssetLibrary() > -1) {
            assetArray?.remove(displayArray?.removeAt(AppDelegate.instance.shouldRemoveRowAssetLibrary()))
            adapter?.notifyDataSetChanged()
            AppDelegate.instance.setShouldRemoveRowAssetLibrary(-1)
        }

        // The update flag is cleared before reloading, so a single flag causes a single reload.
        if (AppDelegate.instance.shouldUpdateAssetLibrary()) {
            AppDelegate.instance.setShouldUpdateAssetLibrary(false)
            reloadAssets()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The background and the empty view both lead to areaTapped, as the keyboard's search
            // action does.
            R.id.bg_view -> this.areaTapped()
            R.id.profile_button -> this.handleLeftButton()
            R.id.cart_button -> this.displayCart()
            R.id.empty_view -> this.areaTapped()
        }
    }

    // DEMO
    private fun endDemo() {
        // When the demo parameters carry a String identifier, it is passed to
        // WebUtilities.endDemoWithParameters with an empty callback, so nothing below waits for or
        // uses its result. The local demo state and last scanned asset are then cleared, and the
        // activity closes with a left-to-right slide.
        val demoParameters = AppDelegate.instance.getDemoParameters()
        if (demoParameters != null) {
            val demoIdentifier = demoParameters["identifier"] as? String
            if (demoIdentifier != null) {
                WebUtilities.endDemoWithParameters(requireActivity(), demoIdentifier) { }
            }
        }

        AppDelegate.instance.destroyDemoParameters()
        AppDelegate.instance.setLastScannedAsset(null)

        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
    // END DEMO

    private fun performSearch(search: String?) {
        // Cancelling and purging drops any server search queued by an earlier keystroke.
        if (this.globalSearchTimer != null) {
            this.globalSearchTimer?.cancel()
            this.globalSearchTimer?.purge()
            this.globalSearchTimer = null
        }

        // search comes from CharSequence.toString and is never null here, so in practice only a
        // null displayArray skips the whole method.
        if (this.displayArray != null && search != null) {
            expandedRows = ArrayList()
            // The filter works on a fresh copy, so assetArray, the paged source, is never changed
            // by searching.
            this.displayArray = ArrayList(this.assetArray!!)
            var currentSearch: String = search

            // The emptiness test runs before normalising. For example, "Ab-1" becomes "ab1" and
            // keeps rows whose searchTag contains "ab1" in any case. "--" sets isSearching,
            // normalises to "", matches every row, and is then treated as empty below, so no
            // server search is scheduled.
            if (currentSearch.isNotEmpty()) {
                isSearching = true
                currentSearch = currentSearch.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
                // Each asset map needs a String searchTag; the cast fails for any row without one.
                this.displayArray = ArrayList(this.assetArray!!.filter { (it["searchTag"] as String).contains(currentSearch, ignoreCase = true) })
            }

            // This runs before the searching state is set below. updateTableDisplay swaps a
            // visible progress indicator for the no-match text, so showing the spinner afterwards
            // keeps it up while the server search is pending.
            this.updateTableDisplay(true)

            if (currentSearch.isEmpty()) {
                isSearching = false
            } else {
                // DEMO
                if (!AppDelegate.instance.isAnonymous()) {
                    emptyLabel?.text = "Searching Your Assets..."
                    emptyInstructionLabel?.visibility = View.INVISIBLE
                    progressIndicator?.visibility = View.VISIBLE
                }
                // END DEMO
            }

            // Only signed-in users get the delayed server search; anonymous users see the local
            // filter alone. The captured currentSearch is already normalised, and normalising
            // again in performGlobalSearch leaves it unchanged.
            if (currentSearch.isNotEmpty() && !AppDelegate.instance.isAnonymous()) {
                this.globalSearchTimer = Timer("globalSearchTimer")
                // TimerTask.run executes on the Timer's own background thread.
                this.globalSearchTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        // on the main thread, and only while the screen is still there
                        activity?.runOnUiThread {
                            if (isAdded) this@SearchFragment.performGlobalSearch(currentSearch)
                        }
                    }
                }, Constants.searchDelay)
            }
        }
    }

    private fun performGlobalSearch(search: String?) {
        // The server receives the normalised query. Each returned asset is added unless a row
        // already shown has the same String id. For example, if the shown ids are A and B and the
        // server returns B and C, only C is appended and rowsAdded is 1. Rows lacking a String id
        // on either side never count as duplicates.
        if (search != null && search != "") {
            val newSearch = search.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
            WebUtilities.performAssetSearchWithParameters(requireActivity(), newSearch) { assets ->
                var rowsAdded = 0
                // The results go into displayArray only. The next performSearch or fetched page
                // rebuilds displayArray from assetArray and drops them.
                if (this@SearchFragment.displayArray != null) {
                    for (r in assets) {
                        var exists = false
                        for (a in this@SearchFragment.displayArray!!) {
                            val id = r["id"] as? String
                            val aID = a["id"] as? String
                            if (id != null && aID != null) {
                                if (id == aID) {
                                    exists = true
                                }
                            }
                        }

                        if (!exists) {
                            rowsAdded += 1
                            this@SearchFragment.displayArray?.add(r)
                        }
                    }
                } else {
                    // Without a current list, the server result is adopted as-is and every row
                    // counts as added.
                    rowsAdded = assets.size
                    this@SearchFragment.displayArray = assets
                }

                // The item count is read after the additions, so it already includes the new rows
                // plus the footer.
                val totalRows = this@SearchFragment.adapter?.itemCount
                if (rowsAdded > 0 && totalRows != null) {
                    this@SearchFragment.adapter?.notifyItemRangeInserted(totalRows - rowsAdded - 1, rowsAdded)
                }

                // false avoids a full rebind. The call still stops the refresh spinner and
                // replaces the searching message with the no-match text.
                this@SearchFragment.updateTableDisplay(false)
            }
        }
    }

    private fun reloadAssets() {
        // Resets paging to page 0 with no known last page. Clearing isSearching lets the fetch run
        // even if text remains in the search field.
        currentPageNumber = 0
        maxPageNumber = Integer.MAX_VALUE
        shouldReload = true
        isSearching = false
        // The fetch is launched on the main dispatcher, so fetchAssetsForUser and requireActivity
        // run on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            fetchAssetsForUser()
        }
    }

    fun fetchAssetsForUser() {
        // All three guards must pass. For example, if pages 0 and 1 return assets and page 2
        // returns none, maxPageNumber becomes 2 while currentPageNumber stays 2. No further page
        // is requested until reloadAssets.
        if (!isSearching && !isFetching && currentPageNumber < maxPageNumber) {
            isFetching = true
            WebUtilities.fetchAssetsForUser(requireActivity(), currentPageNumber) { assets ->
                if (shouldReload) {
                    shouldReload = false
                    assetArray = ArrayList()
                    expandedRows = ArrayList()
                }

                if (assets.isEmpty()) {
                    maxPageNumber = currentPageNumber
                } else {
                    currentPageNumber += 1
                    assetArray?.addAll(assets)
                }

                // displayArray is always rebuilt from all fetched pages, which also discards
                // server search rows merged earlier.
                displayArray = ArrayList(assetArray!!)
                isFetching = false
                updateTableDisplay(true)
            }
        }
    }

    private fun updateTableElements() {
        // With no rows the list background goes transparent; with rows it gets the TableBackground
        // colour. The list is disabled only while displayArray is null.
        if (this.displayArray != null) {
            if (this.displayArray!!.size == 0) {
                recyclerViewBG?.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))
                recyclerView?.isEnabled = true
            } else {
                recyclerViewBG?.setBackgroundColor(getColorWithName(requireContext(), "TableBackground"))
                recyclerView?.isEnabled = true
            }
        } else {
            recyclerViewBG?.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))
            recyclerView?.isEnabled = false
        }
    }

    fun updateTableDisplay(reloadTable: Boolean) {
        this.updateTableElements()

        // refreshControl must be bound, so this method may only run after onCreateView.
        if (refreshControl!!.isRefreshing) {
            refreshControl?.isRefreshing = false
        }

        // The progress indicator doubles as a marker for loading or searching. The first update
        // after either state turns it off and switches the empty text to the no-match message.
        if (progressIndicator != null && progressIndicator!!.visibility == View.VISIBLE) {
            progressIndicator?.visibility = View.INVISIBLE
            emptyLabel?.text = "You Don't Have Any Matching Assets In Your Library. Add One To Get Started."
            emptyInstructionLabel?.visibility = View.VISIBLE
        }

        // Callers that already notified exact changes, like performGlobalSearch, pass false to
        // avoid a full rebind.
        if (reloadTable) {
            adapter?.notifyDataSetChanged()
        }
    }

    fun editAsset(position: Int) {
        // The row map is passed whole as a Serializable extra. HashMap is Serializable, but every
        // nested value must be too for the intent to be written.
        if (this.displayArray != null) {
            selectedIndex = position
            selectedAssetData = displayArray!![selectedIndex]

            val intent = Intent(requireContext(), AssetActivity::class.java)
            intent.putExtra("selectedIndex", selectedIndex)
            intent.putExtra("assetData", selectedAssetData as Serializable)
            startActivity(intent)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }
    }

    // DEMO
    private fun handleLeftButton() {
        // Anonymous users get a dialog that cannot be dismissed by tapping outside or pressing
        // back, so one of the two buttons has to be chosen. "Yes" ends the demo and "No" only
        // closes the dialog.
        if (AppDelegate.instance.isAnonymous()) {
            val appName = resources.getString(R.string.app_name)
            val builder = AlertDialog.Builder(requireContext()).setCancelable(false)
            builder.setTitle("$appName Demo")
            builder.setMessage("Thanks For Checking Out the $appName Demo. Are You Ready to Go Back?")

            builder.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    this@SearchFragment.endDemo()
                }
            })
            builder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }

            val dialog = builder.create()
            dialog.show()
        } else {
            startActivity(Intent(requireContext(), AccountActivity::class.java))
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }
    }
    // END DEMO

    private fun displayCart() {
        // Opens the cart with the same slide-up transition used for the asset and account screens.
        startActivity(Intent(requireContext(), CartActivity::class.java))
        activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    override fun setupColorsForView() {
        // Each drawable is mutated before tinting, so the colour filter does not spread to other
        // views sharing the same drawable state.
        super.setupColorsForView()

        bgView?.setBackgroundColor(getColorWithName(requireContext(), "TableBackground"))
        profileButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        cartButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        searchFieldContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "FieldBackground"))
        emptyView?.setBackgroundColor(getColorWithName(requireContext(), "TableBackground"))
        emptyLabel?.setTextColor(getColorWithName(requireContext(), "InstructionText"))
        emptyInstructionLabel?.setTextColor(getColorWithName(requireContext(), "InstructionText"))

        var drawable = progressIndicator?.indeterminateDrawable?.mutate()
        setColorFilter(drawable, getColorWithName(requireContext(), "InstructionText"), null)

        drawable = profileButtonContainer?.background?.mutate()
        setColorFilter(drawable, getColorWithName(requireContext(), "White"), null)
        drawable = cartButtonContainer?.background?.mutate()
        setColorFilter(drawable, getColorWithName(requireContext(), "White"), null)

        drawable = profileIcon?.background?.mutate()
        setColorFilter(drawable, getColorWithName(requireContext(), "DarkGrey"), null)
        drawable = cartIcon?.background?.mutate()
        setColorFilter(drawable, getColorWithName(requireContext(), "DarkGrey"), null)
        drawable = searchField?.background?.mutate()
        setColorFilter(drawable, getColorWithName(requireContext(), "FieldBackground"), null)
        searchField?.setTextColor(getColorWithName(requireContext(), "PrimaryText"))
        searchField?.setHintTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))

        // The table is refreshed last so every bound row re-reads the colours it sets during
        // binding.
        this.updateTableElements()
        adapter?.notifyDataSetChanged()
    }

    // COMPANION OBJECT
    companion object {

        @JvmStatic
        fun newInstance() =
                SearchFragment().apply {
                    // Arguments start as an empty Bundle; nothing in this class reads from them.
                    arguments = Bundle()
                }
    }

    // RECYCLERVIEW
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(requireActivity()) {

        /**
         * View type codes returned by setupEnumerateView and checked in onCreateViewHolder.
         */
        private var ASSET_VIEW = 0
        private val FOOTER_VIEW = 1

        override fun getItemCount(): Int {
            // One extra item is always the footer. For example, 10 rows give 11 items with the
            // footer at position 10, and a null displayArray still gives the footer alone.
            return if (displayArray != null) displayArray!!.size + 1 else 1
        }

        override fun getItemId(position: Int): Long {
            // Asset rows use the hash of their id, and the footer or a row without an id gets 0.
            if (position < displayArray!!.size) {
                return (displayArray!![position]["id"]?.hashCode() ?: 0).toLong()
            }
            return 0
        }

        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            // When enumerate is true only the view type is reported. Otherwise the asset row at
            // this position is bound. Positions at or past displayArray's size return FOOTER_VIEW
            // without binding anything.
            if (position < displayArray!!.size) {
                if (enumerate) {
                    return ASSET_VIEW
                }

                // Asset Row
                val assetHolder = holder as AssetViewHolder
                assetHolder.setupColorsForView(requireContext())
                // Both handlers capture the position at bind time, so they act on whatever row was
                // bound last into this holder.
                assetHolder.editActionListener = { this@SearchFragment.editAsset(position) }
                assetHolder.bgView.setOnClickListener { handleOnClick(position, assetHolder) }

                val config = AppDelegate.instance.getConfiguration()
                if (config != null) {
                    // Rows are described by the scan and search type_schemas, keyed by the asset's
                    // type. The configuration must contain both maps, because the casts to
                    // non-null types fail if either is missing.
                    val scanConfig = (config["scan"])?.get("type_schemas") as Map<String, Map<String, Any>>
                    val searchConfig = (config["search"])?.get("type_schemas") as Map<String, Map<String, Any>>

                    val assetData = displayArray!![position]
                    val assetType = assetData["type"] as String
                    val data = assetData["data"] as Map<String, Any>
                    val user = assetData["user"] as? String
                    val source = assetData["source"] as? String
                    val primary: Map<String, Any>?
                    val secondary: Map<String, Any>?
                    val detail: Map<String, Any>?

                    val typeSchema = (searchConfig[assetType]) as? Map<String, Any>
                    val scanSchema = (scanConfig[assetType])
                    val inputSchema = scanSchema?.get("input") as? ArrayList<Map<String, Any?>>

                    // An asset whose type has no search schema or no scan input list gets none of
                    // the binding below.
                    if (typeSchema != null && inputSchema != null) {
                        // Expanded rows show the primary and secondary values in full, while
                        // collapsed rows show one line each.
                        if (expandedRows!!.contains(position)) {
                            assetHolder.primaryField.maxLines = Integer.MAX_VALUE
                            assetHolder.secondaryField.maxLines = Integer.MAX_VALUE
                        } else {
                            assetHolder.primaryField.maxLines = 1
                            assetHolder.secondaryField.maxLines = 1
                        }

                        val display = typeSchema["display"] as String
                        val trackStockThreshold = typeSchema["track_stock_threshold"] as Boolean

                        primary = typeSchema["primary"] as Map<String, Any>
                        secondary = typeSchema["secondary"] as Map<String, Any>
                        detail = typeSchema["detail"] as Map<String, Any>

                        val photo = detail["image"] as? Map<String, Any>
                        val additionalFields = detail["fields"] as List<Map<String, Any>>

                        // TRACK STOCK
                        if (trackStockThreshold) {
                            var stockLevel = 0
                            // Only the first input item of type "quantity" is used, because of the
                            // break. Its ref path is walked through data: a nested map is
                            // descended into, and an Int, another Number or a numeric String
                            // becomes the stock level. For example, ref ["stock","count"] on
                            // {stock: {count: "7"}} gives 7. Anything else leaves 0.
                            for (schemaItem in inputSchema) {
                                if (schemaItem["type"] == "quantity") {
                                    var singleValueField = data
                                    val ref = schemaItem["ref"] as List<String>
                                    for (key in ref) {
                                        when (val singleValue = singleValueField[key]) {
                                            is Int -> stockLevel = singleValue
                                            is Number -> stockLevel = singleValue.toInt()
                                            is String -> {
                                                if (singleValue.toIntOrNull() != null) {
                                                    stockLevel = singleValue.toInt()
                                                }
                                            }
                                            is Map<*, *> -> singleValueField = singleValue as Map<String, Any>
                                        }
                                    }
                                    break
                                }
                            }

                            // The threshold is an Int, a numeric String, or 3 by default. For
                            // example, "5" gives 5, while a missing key or a non-numeric value
                            // gives 3.
                            var stockThreshold = data["stockLevelThreshold"] as? Int
                            if (stockThreshold == null && data["stockLevelThreshold"] is String && (data["stockLevelThreshold"] as String).toIntOrNull() != null) {
                                stockThreshold = (data["stockLevelThreshold"] as String).toInt()
                            } else if (stockThreshold == null) {
                                stockThreshold = 3
                            }

                            // For example, stock 7 against threshold 3 gives a difference of 4,
                            // which shows "4 above threshold" in green.
                            val levelDifference = stockLevel - stockThreshold!!
                            assetHolder.stockLevelField.text = stockLevel.toString()

                            // The gauge is full at four times the threshold. For example,
                            // threshold 3 gives 12, stock 7 gives 58 percent, and stock 0 is drawn
                            // as 1, giving 8 percent.
                            val maxStockLevel = stockThreshold * 4
                            // An empty stock still shows a sliver of progress
                            val progressLevel = if (stockLevel == 0) 1 else stockLevel
                            assetHolder.stockLevelProgressBar.progress = ((progressLevel.toFloat() / maxStockLevel.toFloat()) * 100).toInt()

                            // Being exactly at the threshold is shown in red, like being below it;
                            // only a positive difference turns green.
                            if (levelDifference == 0) {
                                assetHolder.stockLevelProgressBar.progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.red_progress_bar_rounded, null)
                                var drawable = assetHolder.stockLevelDiffView.background?.mutate()
                                setColorFilter(drawable, getColorWithName(requireContext(), "Red"), null)
                                assetHolder.stockLevelDiffLabel.text = "At threshold"
                            } else if (levelDifference < 0) {
                                assetHolder.stockLevelProgressBar.progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.red_progress_bar_rounded, null)
                                var drawable = assetHolder.stockLevelDiffView.background?.mutate()
                                setColorFilter(drawable, getColorWithName(requireContext(), "Red"), null)
                                assetHolder.stockLevelDiffLabel.text = "${abs(levelDifference)} below threshold"
                            } else {
                                assetHolder.stockLevelProgressBar.progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.green_progress_bar_rounded, null)
                                var drawable = assetHolder.stockLevelDiffView.background?.mutate()
                                setColorFilter(drawable, getColorWithName(requireContext(), "Green"), null)
                                assetHolder.stockLevelDiffLabel.text = "${abs(levelDifference)} above threshold"
                            }

                            assetHolder.stockLevelView.visibility = View.VISIBLE
                        } else {
                            assetHolder.stockLevelView.visibility = View.GONE
                        }

                        // LABELS and VALUES
                        var primaryLabel = primary["label"] as String
                        // An "identifier" type reads the asset's own identifier. Other types walk
                        // the ref path through data, descending into maps and keeping the last
                        // String or List found along the way.
                        val primaryType = primary["type"] as String
                        val pValue: Any?
                        if (primaryType == "identifier") {
                            pValue = assetData["identifier"] as String
                        } else {
                            var singleValueField = data
                            var singleValue: Any? = null
                            val ref = primary["ref"] as List<String>
                            for (key in ref) {
                                when (val retrievedValue = singleValueField[key]) {
                                    is List<*>, is String -> singleValue = retrievedValue
                                    is Map<*, *> -> singleValueField = retrievedValue as Map<String, Any>
                                }
                            }
                            pValue = singleValue
                        }

                        var primaryFValue = pValue
                        // "array" values are joined, so ["a","b"] becomes "a, b". "choice" values
                        // are replaced by the value of the choice whose id matches. A missing
                        // value becomes an empty string. Any other type keeps the raw value.
                        if (pValue != null) {
                            when (primaryType) {
                                "array" -> {
                                    if (pValue is List<*>) {
                                        primaryFValue = pValue.joinToString(", ")
                                    }
                                }
                                "choice" -> {
                                    val choices = primary["choices"] as? List<Map<String, Any>>
                                    if (choices != null && pValue is String) {
                                        for (choice in choices) {
                                            if (choice["id"] == pValue) {
                                                primaryFValue = choice["value"]
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            primaryFValue = ""
                        }

                        var secondaryLabel = secondary["label"] as String
                        // Resolved exactly like the primary value above, using the secondary
                        // schema entry.
                        val secondaryType = secondary["type"] as String
                        val sValue: Any?
                        if (secondaryType == "identifier") {
                            sValue = assetData["identifier"] as String
                        } else {
                            var singleValueField = data
                            var singleValue: Any? = null
                            val ref = secondary["ref"] as List<String>
                            for (key in ref) {
                                when (val retrievedValue = singleValueField[key]) {
                                    is List<*>, is String -> singleValue = retrievedValue
                                    is Map<*, *> -> singleValueField = retrievedValue as Map<String, Any>
                                }
                            }
                            sValue = singleValue
                        }

                        var secondaryFValue = sValue
                        if (sValue != null) {
                            when (secondaryType) {
                                "array" -> {
                                    if (sValue is List<*>) {
                                        secondaryFValue = sValue.joinToString(", ")
                                    }
                                }
                                "choice" -> {
                                    val choices = secondary["choices"] as? List<Map<String, Any>>
                                    if (choices != null && sValue is String) {
                                        for (choice in choices) {
                                            if (choice["id"] == sValue) {
                                                secondaryFValue = choice["value"]
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            secondaryFValue = ""
                        }

                        assetHolder.typeLabel.text = "      $display      "
                        assetHolder.primaryLabel.text = primaryLabel
                        // A value that is not a String after formatting, such as a List under a
                        // non-array type, reaches the view as null and shows no text.
                        assetHolder.primaryField.text = primaryFValue as? String

                        assetHolder.secondaryLabel.text = secondaryLabel
                        assetHolder.secondaryField.text = secondaryFValue as? String

                        // ADDITIONAL DETAIL
                        assetHolder.additionalContainer.removeAllViews()

                        // Colours are read once per bind and shared by every detail row created
                        // below.
                        val labelColor = getColorWithName(requireContext(), "SecondaryText")
                        val fieldColor = getColorWithName(requireContext(), "PrimaryText")

                        // Each detail field resolves its value the same way as the primary and
                        // secondary fields. A label and a value view are created only when the
                        // result is a non-empty String, so fields without a value take no space.
                        for (additionalField in additionalFields) {
                            val fieldLabel = additionalField["label"] as String
                            val fieldType = additionalField["type"] as String

                            val fValue: Any?
                            if (fieldType == "identifier") {
                                fValue = assetData["identifier"] as String
                            } else {
                                var singleValueField = data
                                var singleValue: Any? = null
                                val ref = additionalField["ref"] as List<String>
                                for (key in ref) {
                                    when (val retrievedValue = singleValueField[key]) {
                                        is List<*>, is String -> singleValue = retrievedValue
                                        is Map<*, *> -> singleValueField = retrievedValue as Map<String, Any>
                                    }
                                }
                                fValue = singleValue
                            }

                            var fieldValue = fValue
                            if (fValue != null) {
                                when (fieldType) {
                                    "array" -> {
                                        if (fValue is List<*>) {
                                            fieldValue = fValue.joinToString(", ")
                                        }
                                    }
                                    "choice" -> {
                                        val choices = additionalField["choices"] as? List<Map<String, Any>>
                                        if (choices != null && fValue is String) {
                                            for (choice in choices) {
                                                if (choice["id"] == fValue) {
                                                    fieldValue = choice["value"]
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                fieldValue = ""
                            }

                            if ((fieldValue as String) != "") {
                                val label = TextView(requireContext())
                                label.typeface = labelTypeface
                                label.setTextColor(labelColor)
                                label.textSize = 13f
                                label.text = fieldLabel
                                val labelLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                labelLayoutParams.setMargins(0, getPx(14), 0, 0)
                                label.layoutParams = labelLayoutParams
                                assetHolder.additionalContainer.addView(label)

                                val field = TextView(requireContext())
                                field.typeface = fieldTypeface
                                field.setTextColor(fieldColor)
                                field.textSize = 18f
                                field.text = fieldValue
                                val fieldLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                fieldLayoutParams.setMargins(0, getPx(1), 0, 0)
                                field.layoutParams = fieldLayoutParams
                                assetHolder.additionalContainer.addView(field)
                            }
                        }

                        // The detail container opens only for expanded rows whose schema lists
                        // detail fields. It can still be empty when every field resolved to an
                        // empty string.
                        if (additionalFields.isNotEmpty()) {
                            assetHolder.additionalContainer.visibility = if (expandedRows!!.contains(position)) View.VISIBLE else View.GONE
                        } else {
                            assetHolder.additionalContainer.visibility = View.GONE
                        }

                        // IMAGE (the view's tag names the image it waits for, if any)
                        assetHolder.imageView.tag = null
                        // The image URL is found by walking the photo's ref path through data,
                        // keeping the last String found. A missing photo schema or an empty URL
                        // hides the image.
                        if (photo != null) {
                            var imgUrl = ""
                            val photoRef = photo["ref"] as List<String>
                            var singleValueField = data
                            for (key in photoRef) {
                                when (val retrievedValue = singleValueField[key]) {
                                    is String -> imgUrl = retrievedValue
                                    is Map<*, *> -> singleValueField = retrievedValue as Map<String, Any>
                                }
                            }

                            if (imgUrl.isNotEmpty()) {
                                // http is rewritten to https before the cache lookup and the
                                // download, so the cache key is always the https form.
                                imgUrl = imgUrl.replace("http://", "https://")
                                val cachedBitmap = imageCache.get(imgUrl)
                                if (cachedBitmap != null) {
                                    assetHolder.imageView.setImageBitmap(null)
                                    assetHolder.imageView.setImageBitmap(cachedBitmap)
                                    assetHolder.imageView.visibility = View.VISIBLE
                                } else {
                                    // Load the image in the background and cache it
                                    assetHolder.imageView.tag = imgUrl
                                    // GlobalScope.launch without a dispatcher runs on
                                    // Dispatchers.Default, so the download and decoding happen off
                                    // the main thread. Any failure yields a null bitmap.
                                    GlobalScope.launch {
                                        val bitmap = try {
                                            URL(imgUrl).openStream().use { BitmapFactory.decodeStream(it) }
                                        } catch (e: Exception) {
                                            null
                                        }
                                        withContext(Dispatchers.Main) {
                                            if (bitmap != null) {
                                                // A decoded bitmap is cached even when the holder
                                                // has moved on, so the row's next binding finds it
                                                // in the cache.
                                                imageCache.put(imgUrl, bitmap)
                                            }
                                            // a holder recycled for another row meanwhile keeps that row's image
                                            if (assetHolder.imageView.tag != imgUrl) return@withContext
                                            if (bitmap != null) {
                                                assetHolder.imageView.setImageBitmap(bitmap)
                                                assetHolder.imageView.visibility = View.VISIBLE
                                            } else {
                                                assetHolder.imageView.setImageBitmap(null)
                                                assetHolder.imageView.visibility = View.GONE
                                            }
                                        }
                                    }
                                }
                            } else {
                                assetHolder.imageView.setImageBitmap(null)
                                assetHolder.imageView.visibility = View.GONE
                            }
                        } else {
                            assetHolder.imageView.setImageBitmap(null)
                            assetHolder.imageView.visibility = View.GONE
                        }
                    }
                }
            }
            return FOOTER_VIEW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Any view type other than ASSET_VIEW gets the footer layout.
            return if (viewType == ASSET_VIEW) {
                val view = inflater.inflate(R.layout.list_item_asset, parent, false)
                AssetViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                FooterViewHolder(view)
            }
        }

        fun handleOnClick(row: Int, holder: AssetViewHolder) {
            // Toggles the row's membership in expandedRows and shows or hides its detail container
            // directly, without rebinding. The one-line limit on the primary and secondary values
            // therefore changes only on the row's next bind. beginDelayedTransition animates the
            // resulting size change.
            if (row < displayArray!!.size) {
                if (expandedRows!!.contains(row)) {
                    expandedRows!!.removeAt(expandedRows!!.indexOf(row))
                    holder.additionalContainer.visibility = View.GONE
                } else {
                    expandedRows?.add(row)
                    holder.additionalContainer.visibility = View.VISIBLE
                }
                TransitionManager.beginDelayedTransition(recyclerView)
            }
        }
    }
}
