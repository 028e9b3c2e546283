/*
 * Shows two tab fragments in one container and switches between them by hiding one and showing the
 * other, while restyling the tab bar, status bar and window flags for the chosen tab. onCreate
 * gets both fragments back from the fragment manager or creates them, adds any not yet added,
 * picks the start tab from the configuration's "initial_view" value and may schedule a delayed
 * notification prompt. Button taps and setupColorsForView all go through changeTab, which uses
 * currentTabIndex and canUpdateTab to decide whether pushFragment must run. Both fragments stay
 * added; only their visibility changes.
 */
package com.pelvirix.pelvirix.components.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.isDarkMode
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.general.NotificationPromptActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity

class MainTabActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request code under which NotificationPromptActivity is started for a result.
     */
    private val NOTIFICATION_PERMISSION_CODE = 1111

    private var fragmentContainer: FrameLayout? = null
    private var tabBarContainer: RelativeLayout? = null
    private var tabBar: LinearLayout? = null
    private var tabBarCard: CardView? = null
    private var firstTabIcon: View? = null
    private var secondTabIcon: View? = null
    private var firstTabBackground: View? = null
    private var secondTabBackground: View? = null
    private var firstTabButton: Button? = null
    private var secondTabButton: Button? = null

    private var scanFragment: ScanFragment? = null
    private var searchFragment: SearchFragment? = null

    /**
     * -1 means no tab is chosen yet, so the first changeTab(0) or changeTab(1) counts as a change.
     */
    private var currentTabIndex = -1

    /**
     * Cleared when a switch starts and set true again at the end of pushFragment. While it is
     * false, changeTab skips the fragment switch but still restyles the bar.
     */
    var canUpdateTab = true

    /**
     * Created without a looper argument, so it posts to the looper of the thread running the
     * activity's construction.
     */
    private val promptHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fragmentContainer = findViewById(R.id.fragment_container)
        tabBarContainer = findViewById(R.id.tab_bar_container)
        tabBar = findViewById(R.id.tab_bar)
        firstTabIcon = findViewById(R.id.scan_icon_view)
        secondTabIcon = findViewById(R.id.search_icon_view)
        firstTabBackground = findViewById(R.id.scan_bg_view)
        secondTabBackground = findViewById(R.id.search_bg_view)
        firstTabButton = findViewById(R.id.scan_button)
        secondTabButton = findViewById(R.id.search_button)
        tabBarCard = findViewById(R.id.tab_bar_card)

        // a recreated activity gets its tabs back from the fragment manager
        scanFragment = supportFragmentManager.fragments.filterIsInstance<ScanFragment>().firstOrNull() ?: ScanFragment.newInstance()
        searchFragment = supportFragmentManager.fragments.filterIsInstance<SearchFragment>().firstOrNull() ?: SearchFragment.newInstance()

        supportFragmentManager.beginTransaction().apply {

            // Both tabs share one container. The isAdded checks stop a fragment the manager kept
            // across recreation from being added twice.
            if (!scanFragment!!.isAdded) this.add(R.id.fragment_container, scanFragment!!)
            if (!searchFragment!!.isAdded) this.add(R.id.fragment_container, searchFragment!!)

            this.commit()
        }

        // Reads general → mobile → initial_view. A missing level, a non-map "mobile" or a
        // non-string value falls to 0. For example, "library" gives 1, the SearchFragment tab, and
        // "settings" gives 0.
        var selectedTab = when((AppDelegate.instance.getConfiguration()?.get("general")?.get("mobile") as? Map<*, *>)?.get("initial_view") as? String) {
            "scan" -> 0
            "library" -> 1
            else -> 0
        }

        // currentTabIndex is still -1 here, so this call performs the switch.
        changeTab(selectedTab)

        // The prompt is scheduled only while the app has no record of having asked for
        // notification permission.
        if(!AppDelegate.instance.didRequestNotificationPermissions()) {
          showNotificationPrompt()
        }

        firstTabButton?.setOnClickListener(this)
        secondTabButton?.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.scan_button -> changeTab(0)
            R.id.search_button -> changeTab(1)
            else -> {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // the next start of this screen asks again
        promptHandler.removeCallbacksAndMessages(null)
    }

    private fun showNotificationPrompt() {
        // Runs after Constants.permissionRequestDelay. onDestroy clears pending posts, so the
        // prompt does not open for a destroyed activity.
        promptHandler.postDelayed({
            val promptIntent = Intent(this@MainTabActivity, NotificationPromptActivity::class.java)
            startActivityForResult(promptIntent, NOTIFICATION_PERMISSION_CODE)
            this@MainTabActivity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }, Constants.permissionRequestDelay)
    }

    private fun changeTab(index: Int) {

        // When the index is unchanged, the switch is skipped but the styling below still runs,
        // which lets setupColorsForView reapply colors to the current tab.
        val tabIsChanged = currentTabIndex != index

        if(canUpdateTab && tabIsChanged) {

            canUpdateTab = false
            currentTabIndex = index

            // Any index other than 0 or 1 yields null, which pushFragment ignores.
            val selectedFragment = when(index) {
                0 -> scanFragment ?: ScanFragment.newInstance()
                1 -> searchFragment ?: SearchFragment.newInstance()
                else -> null
            }

            pushFragment(selectedFragment)

        }

        // The selected tab gets a white icon and white text on the blue rounded background. The
        // other tab gets the TabBarIcon color on a transparent background.
        when(index) {
            0 -> {
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other users of the same drawable resource.
                setColorFilter(firstTabIcon?.background?.mutate(), getColorWithName(this, "White"), null)
                setColorFilter(secondTabIcon?.background?.mutate(), getColorWithName(this, "TabBarIcon"), null)
                firstTabButton?.setTextColor(getColorWithName(this, "White"))
                secondTabButton?.setTextColor(getColorWithName(this, "TabBarIcon"))

                tabBarContainer?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))

                firstTabBackground?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                secondTabBackground?.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))

                val window = this.window

                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                // Assigning replaces every earlier visibility flag, including the light-status-bar
                // flag set on tab 1. Content is laid out under a transparent status bar.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = ResourcesCompat.getColor(resources, android.R.color.transparent, null)
                }
            }
            1 -> {
                setColorFilter(firstTabIcon?.background?.mutate(), getColorWithName(this, "TabBarIcon"), null)
                setColorFilter(secondTabIcon?.background?.mutate(), getColorWithName(this, "White"), null)
                firstTabButton?.setTextColor(getColorWithName(this, "TabBarIcon"))
                secondTabButton?.setTextColor(getColorWithName(this, "White"))

                tabBarContainer?.setBackgroundColor(getColorWithName(this, "TableBackground"))

                firstTabBackground?.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null))
                secondTabBackground?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)

                val window = this.window

                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    // Unlike tab 0, this tab gives the status bar the TableBackground color.
                    window.statusBarColor = getColorWithName(this, "TableBackground")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Dark status bar icons in light mode, light icons in dark mode
                    val flags = window.decorView.systemUiVisibility
                    window.decorView.systemUiVisibility = if (isDarkMode(this)) {
                        flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    } else {
                        flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                }
            }
        }

    }

    /**
     * Hides the other tab and shows the requested one, so each fragment keeps its view and state
     * between switches.
     */
    private fun pushFragment(fragment: Fragment?) {

        // The early return skips the reset of canUpdateTab at the end.
        if(fragment == null) {
            return
        }

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        try {

            // A fragment of any other type falls through, and an empty transaction is committed.
            when(fragment) {

                is ScanFragment -> {

                    searchFragment?.let{
                        fragmentTransaction.hide(it)
                    }

                    fragmentTransaction.show(fragment)

                }

                is SearchFragment -> {

                    scanFragment?.let{
                        fragmentTransaction.hide(it)
                    }

                    fragmentTransaction.show(fragment)
                }

            }

            // commit() schedules the transaction for later, so canUpdateTab is set true before the
            // fragments actually change visibility.
            fragmentTransaction.commit()
        }
        catch(ex: Exception) {
            // The failure is only printed. Execution continues, so the flag below is still reset.
            ex.printStackTrace()
        }
        
        canUpdateTab = true
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // mutate() keeps the TabBarBackground tint on this bar's own drawable state.
        setColorFilter(this.tabBar?.background?.mutate(), getColorWithName(this, "TabBarBackground"), null)

        tabBarCard?.setCardBackgroundColor(getColorWithName(this, "TabBarBackground"))

        // Restyles the current tab without switching fragments, because the index is unchanged.
        // While currentTabIndex is -1, neither branch matches and nothing is restyled.
        changeTab(currentTabIndex)

    }

}
