/*
 * Shows a three-row settings list (two tappable options and a version footer) on a screen that
 * closes with a left-to-right slide. The close happens from either its back button or system back.
 * onCreate binds the views and installs the adapter. The base class then calls setupColorsForView
 * on start and on each dark-mode broadcast; this override repaints the screen and calls
 * notifyDataSetChanged so every row rebinds with the current colors. The adapter routes both
 * view-type lookup and binding through setupEnumerateView, and row taps go to handleOnClick, which
 * opens the matching sub-screen.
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
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.getAppVersionName
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.views.OptionViewHolder
import com.pelvirix.pelvirix.views.SettingsFooterViewHolder

class SettingsActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerViewAdapter? = null

    // Lifecycle Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Looked up again here because super.onCreate runs before setContentView, so the base
        // class's own lookup of bg_view had no layout to search.
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> this.back()
        }
    }

    /**
     * Finishes through the base class, then applies the reverse of the slide that handleOnClick
     * uses when it opens a sub-screen.
     */
    override fun back() {
        super.back()
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Runs after the base coloring, so TableBackground replaces the base PrimaryBackground on the
     * status bar and on bgView, while the status bar icon flag set by the base is kept.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        navigationBar?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // The drawables are mutated before tinting so the color filter applies to this view's own
        // drawable rather than to state shared with other drawables from the same resource.
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(backIcon?.background?.mutate(), getColorWithName(this, "DarkGrey"), null)
        // Rebinding every row makes each holder run its own setupColorsForView with the new
        // palette.
        adapter?.notifyDataSetChanged()
    }

    // INNER CLASS - Adapter
    inner class RecyclerViewAdapter: BaseRecyclerViewAdapter(this@SettingsActivity) {

        private var OPTION_VIEW = 0
        private val FOOTER_VIEW = 1

        /**
         * With enumerate true and a null holder this only returns the view type; with enumerate
         * false it fills the holder, and onBindViewHolder ignores the return value. Positions 0
         * and 1 are option rows and every later position is the footer, so with three items the
         * order is option, option, footer.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if (position < 2) {
                if (enumerate) {
                    return OPTION_VIEW
                } else {
                    val optionViewHolder: OptionViewHolder = holder as OptionViewHolder
                    // Set on every bind, replacing the previous listener, with this bind's
                    // position passed to handleOnClick.
                    optionViewHolder.bgView.setOnClickListener(){
                        handleOnClick(position)
                    }
                    optionViewHolder.setupColorsForView(this@SettingsActivity)
                    // These rows open sub-screens rather than being selected, so the check mark is
                    // hidden.
                    optionViewHolder.checkIcon.visibility = View.GONE

                    when (position) {
                        0 -> {
                            optionViewHolder.primaryLabel.text = "Notification Options"
                            optionViewHolder.detailLabel.text = ""
                        }

                        1 -> {
                            // Mapped to a label: "light" shows Always Light, "dark" shows Always
                            // Dark, and any other value falls back to Automatic.
                            val darkModeSetting = AppDelegate.instance.darkModeSetting()

                            val modeTitle = when (darkModeSetting) {
                                "light" -> "Always Light"
                                "dark" -> "Always Dark"
                                else -> "Automatic"
                            }

                            optionViewHolder.primaryLabel.text = "Dark Mode"
                            optionViewHolder.detailLabel.text = modeTitle
                        }
                    }
                }
            } else {
                if (enumerate) {
                    return FOOTER_VIEW
                } else {
                    val settingsFooterViewHolder: SettingsFooterViewHolder = holder as SettingsFooterViewHolder
                    settingsFooterViewHolder.setupColorsForView(this@SettingsActivity)
                    // Footer text is the app name, a space, then the version name from
                    // getAppVersionName.
                    val version = resources.getString(R.string.app_name) + " " + getAppVersionName(this@SettingsActivity)
                    settingsFooterViewHolder.detailLabel.text = version
                }
            }
            return FOOTER_VIEW
        }

        /**
         * Overrides the base version, which would inflate viewType as a layout resource id; here
         * viewType is only 0 or 1, and any type other than 0 gets the footer layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == OPTION_VIEW) {
                val optionView = inflater.inflate(R.layout.list_item_settings_option, parent, false)
                OptionViewHolder(optionView)
            } else {
                val footerView = inflater.inflate(R.layout.list_item_settings_footer, parent, false)
                SettingsFooterViewHolder(footerView)
            }
        }

        override fun getItemCount(): Int {
            return 3
        }

        /**
         * Rows 0 and 1 each start their own settings activity with a right-to-left slide; taps on
         * any other row do nothing.
         */
        fun handleOnClick(row: Int) {
            when(row) {
                0 ->    {
                    val optionsIntent = Intent(applicationContext, NotificationSettingsActivity::class.java)
                    startActivity(optionsIntent)
                    this@SettingsActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                1 ->    {
                    val darkModeIntent = Intent(applicationContext, DarkModeSettingsActivity::class.java)
                    startActivity(darkModeIntent)
                    this@SettingsActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }


            }
        }
    }

}
