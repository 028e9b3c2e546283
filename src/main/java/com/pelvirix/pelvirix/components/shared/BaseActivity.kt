/*
 * Provides shared activity behavior: back handling that finishes, keyboard dismissal, and a
 * coloring hook that subclasses extend. On create it snapshots the configuration and registers two
 * local-broadcast receivers. One recolors on darkModeDidChange and the other finishes the activity
 * on shouldFinishActiveActivity; both are unregistered in onDestroy. setupColorsForView runs on
 * every onStart and on each recolor broadcast. When a delivered configuration change flips night
 * mode, the activity recolors itself and broadcasts activityDarkModeDidChange so that fragments
 * can follow.
 */
package com.pelvirix.pelvirix.components.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.isDarkMode

open class BaseActivity : AppCompatActivity() {

    var bgView: View? = null
    private var prevConfig: Configuration? = null

    // BroadcastReceivers
    private val darkModeDidChangeReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            setupColorsForView()
        }
    }

    private val finishActivityReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bgView = findViewById(R.id.bg_view)

        // A copy is kept so the previous values survive for the comparison in
        // isNightConfigChanged.
        this.prevConfig = Configuration(resources.configuration)

        LocalBroadcastManager.getInstance(this).registerReceiver(darkModeDidChangeReceiver, IntentFilter(Constants.darkModeDidChange))
        LocalBroadcastManager.getInstance(this).registerReceiver(finishActivityReceiver, IntentFilter(Constants.shouldFinishActiveActivity))
    }

    override fun onStart() {
        super.onStart()
        this.setupColorsForView()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(darkModeDidChangeReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishActivityReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun areaTapped() {
        hideKeyboard(this)
        currentFocus?.clearFocus()
    }

    /**
     * System back goes through back() so that subclass overrides, such as an exit animation, apply
     * to both paths.
     */
    override fun onBackPressed() {
        this.back()
    }

    open fun back() {
        finish()
    }

    open fun setupColorsForView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = getColorWithName(this, "PrimaryBackground")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val flags: Int = this.window.decorView.systemUiVisibility
            if (isDarkMode(this)) {
                // In dark mode the light-status-bar flag is cleared so the icons draw light;
                // otherwise it is set so they draw dark. All other visibility flags are kept as
                // they were.
                this.window.decorView.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                this.window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.configurationChanged(newConfig)
        // Replaced only after configurationChanged has compared the new configuration against the
        // old snapshot.
        this.prevConfig = Configuration(newConfig)
    }

    protected open fun configurationChanged(newConfig: Configuration) {
        if (this.isNightConfigChanged(newConfig)) {
            this.setupColorsForView()
            val intent = Intent()
            intent.action = Constants.activityDarkModeDidChange
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    protected open fun isNightConfigChanged(newConfig: Configuration): Boolean {
        // The UI_MODE diff bit is also set when only the mode type changes, for example on
        // docking. For that reason the night bits of both configurations are compared as well, and
        // only a switch between night and not-night returns true.
        if (newConfig.diff(this.prevConfig) and ActivityInfo.CONFIG_UI_MODE != 0) {
            if (isOnDarkMode(newConfig) != isOnDarkMode(this.prevConfig!!)) {
                return true
            }
        }
        return false
    }

    open fun isOnDarkMode(configuration: Configuration): Boolean {
        // Only the night bits of uiMode count, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both read as not dark.
        return configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
}
