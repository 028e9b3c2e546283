/*
 * Lets the user choose an automatic, light or dark appearance from a list and applies the choice
 * app-wide. onCreate loads the stored setting into darkModeOption and defaults it to "automatic".
 * The inner adapter renders three option rows, with a check on the current choice, plus a footer
 * row. Tapping a row calls handleOnClick. Only when the choice differs does it save it through
 * AppDelegate, set the AppCompat night mode and send a local darkModeDidChange broadcast. It then
 * updates darkModeOption and redraws the list so the check moves.
 */
package com.pelvirix.pelvirix.components.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.OptionViewHolder

class DarkModeSettingsActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerViewAdapter? = null

    /**
     * Holds "automatic", "light" or "dark"; the adapter compares against it to place the check
     * icon, and handleOnClick compares against it to skip unchanged choices.
     */
    private var darkModeOption: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dark_mode_settings)

        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)

        darkModeOption = AppDelegate.instance.darkModeSetting()
        // A null setting from AppDelegate is treated as "automatic", so row 0 shows as checked.
        if (darkModeOption == null) {
            darkModeOption = "automatic"
        }

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> {
                back()
            }
        }
    }

    override fun back() {
        super.back()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // window.statusBarColor exists only from Lollipop (API 21).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.statusBarColor = getColorWithName(this, "TableBackground")

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        navigationBar?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate() gives this view its own drawable state, so the filter does not recolor other
        // views that share the same drawable resource.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)

        // Rebinding makes each option row reapply colors through its holder's setupColorsForView.
        adapter?.notifyDataSetChanged()
    }

    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@DarkModeSettingsActivity) {

        /**
         * View-type ids that setupEnumerateView returns and onCreateViewHolder switches on.
         */
        private val OPTION_VIEW = 0
        private val FOOTER_VIEW = 1

        override fun getItemCount(): Int {
            // Rows 0–2 are the three options and row 3 is the footer.
            return 4
        }

        /**
         * Serves two roles. With enumerate true, it only reports the view type for the position
         * and leaves holder untouched. With enumerate false, it binds the holder. Position 3 skips
         * the option branch, so the footer gets no binding.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {

            if (position < 3) {
                if (enumerate)
                    return OPTION_VIEW
                val optionHolder = (holder as OptionViewHolder)
                // The listener captures this bind's position; notifyDataSetChanged rebinds every
                // row, so each row's position stays current.
                optionHolder.bgView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        handleOnClick(position)
                    }
                })
                optionHolder.setupColorsForView(this@DarkModeSettingsActivity)

                optionHolder.detailLabel.visibility = View.GONE

                when (position) {
                    0 -> {
                        optionHolder.primaryLabel.text = "Automatic (follow Android setting)"
                        // Null also counts as automatic, matching the default applied in onCreate.
                        optionHolder.checkIcon.visibility = if (darkModeOption == null || darkModeOption == "automatic") View.VISIBLE else View.GONE
                    }
                    1 -> {
                        optionHolder.primaryLabel.text = "Light Mode"
                        optionHolder.checkIcon.visibility = if (darkModeOption == "light") View.VISIBLE else View.GONE
                    }
                    2 -> {
                        optionHolder.primaryLabel.text = "Dark Mode"
                        optionHolder.checkIcon.visibility = if (darkModeOption == "dark") View.VISIBLE else View.GONE
                    }
                }
            }

            return FOOTER_VIEW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            val inflater = LayoutInflater.from(parent.context)

            // Any type other than OPTION_VIEW gets a footer holder.
            if (viewType == OPTION_VIEW) {
                val optionView = inflater.inflate(R.layout.list_item_settings_option, parent, false)
                holder = OptionViewHolder(optionView)
            } else {
                val footerView = inflater.inflate(R.layout.list_item_options_footer, parent, false)
                holder = FooterViewHolder(footerView)
            }

            return holder
        }

        internal fun handleOnClick(row: Int) {
            // Only rows 0–2 get this listener, so each tap maps to one of the three names.
            var selectedOption = ""
            when (row) {
                0 -> selectedOption = "automatic"
                1 -> selectedOption = "light"
                2 -> selectedOption = "dark"
            }

            // Example: with "light" stored, tapping row 2 gives "dark", which differs. The choice
            // is saved, MODE_NIGHT_YES is applied and the broadcast goes out. Tapping row 2 again
            // matches the stored value, so only the list is redrawn.
            if (selectedOption != darkModeOption) { // a different option has been chosen
                AppDelegate.instance.setDarkModeSetting(selectedOption)
                // setDefaultNightMode sets the night mode for AppCompat across the whole process,
                // not just this screen.
                when (selectedOption) {
                    "automatic" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                // The broadcast goes through LocalBroadcastManager, so it stays inside this app's
                // process.
                val intent = Intent(Constants.darkModeDidChange)
                val localBroadcastManager = LocalBroadcastManager.getInstance(this@DarkModeSettingsActivity)
                localBroadcastManager.sendBroadcast(intent)
            }

            // Set after the comparison so the next tap is compared against this choice.
            darkModeOption = selectedOption
            // adapter is this same instance, so every row rebinds and the check icon moves to the
            // new choice.
            adapter?.notifyDataSetChanged()
        }
    }
}
