/*
 * Acts as the launch screen and picks the first real screen. An internal deep link with a
 * non-blank "imptoken" stores impersonation auth status, logs out any current user and opens
 * LoginActivity. Without one, a cached user is refreshed, its role fetched and configuration
 * loaded before MainTabActivity opens after 300 ms. Any failure along that chain logs out and
 * opens LoginActivity after 1500 ms, and no cached user goes straight to LoginActivity after 1500
 * ms. setupColorsForView paints the status bar and background in the auth color.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.parse.GetCallback
import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.utilities.WebUtilities

class RouterActivity : BaseActivity() {
    private var logoView: ImageView? = null
    private var copyrightLabel: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_router)

        bgView = findViewById(R.id.bg_view)
        logoView = findViewById(R.id.pelvirix_logo)
        copyrightLabel = findViewById(R.id.copyright_label)

        // Handle deep link
        val intent = getIntent()
        val data = intent.data
        // Only the impersonation branch clears this flag, so any other link, or no link at all,
        // falls through to regular routing.
        var shouldRouteToDefault = true
        if (data != null && data.scheme == resources.getString(R.string.url_scheme) && data.host == "internal") {
            val impersonationToken = data.getQueryParameter("imptoken")
            // All whitespace is stripped before the check, so a token such as "  " becomes "" and
            // is treated as absent.
            if (impersonationToken != null && impersonationToken.replace("\\s".toRegex(), "") != "") {
                shouldRouteToDefault = false
                // The impersonation status is saved before the logout and navigation, so it is
                // already in place when LoginActivity starts.
                AppDelegate.instance.setStatusForAuth("impersonation", impersonationToken)
                // Logout current user if logged in
                if (WebUtilities.getCurrentUser() != null) {
                    // The logout callback's argument is ignored, so LoginActivity opens whether or
                    // not the logout succeeded.
                    WebUtilities.logoutCurrentUser(this) { _ ->
                        val intent = Intent(applicationContext, com.pelvirix.pelvirix.components.entry.LoginActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                } else {
                    startActivity(Intent(applicationContext, com.pelvirix.pelvirix.components.entry.LoginActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        }

        if (shouldRouteToDefault) {
            // Regular routing
            val currentUser = WebUtilities.getCurrentUser()
            if (currentUser != null) {
                // The cached user is refreshed from the server first, and any error ends regular
                // routing with a logout.
                currentUser.fetchInBackground(GetCallback<ParseUser> { _, e ->
                    if (e != null) {
                        // The 1500 ms delay keeps this screen visible before the logout and the
                        // move to LoginActivity.
                        Handler().postDelayed({
                            WebUtilities.logoutCurrentUser(this) { _ ->
                                val intent = Intent(applicationContext, com.pelvirix.pelvirix.components.entry.LoginActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            }
                        }, 1500)
                        // Returning here keeps the role fetch from running after a failed refresh.
                        return@GetCallback
                    }
                    WebUtilities.fetchRoleForCurrentUser(this) { role, error ->
                        if (error != null) {
                            Handler().postDelayed({
                                WebUtilities.logoutCurrentUser(this) { _ ->
                                    val intent = Intent(applicationContext, com.pelvirix.pelvirix.components.entry.LoginActivity::class.java)
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                }
                            }, 1500)
                            return@fetchRoleForCurrentUser
                        }
                        // The order here matches the sign-in flow: store the role, then load
                        // configuration, and only on success mark the app as not anonymous.
                        AppDelegate.instance.userRole = role
                        WebUtilities.setConfigurationForUser(this) { success ->
                            if (success) {
                                AppDelegate.instance.setAnonymousState(false)
                                // The success path waits only 300 ms, against 1500 ms on every
                                // failure path.
                                Handler().postDelayed({
                                    val intent = Intent(applicationContext, com.pelvirix.pelvirix.components.main.MainTabActivity::class.java)
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                }, 300)
                            } else {
                                Handler().postDelayed({
                                    WebUtilities.logoutCurrentUser(this) { _ ->
                                        val intent = Intent(applicationContext, com.pelvirix.pelvirix.components.entry.LoginActivity::class.java)
                                        startActivity(intent)
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                    }
                                }, 1500)
                            }
                        }
                    }
                })
            } else {
                // With no cached user there is nothing to refresh, so LoginActivity opens after
                // the same 1500 ms pause.
                Handler().postDelayed({
                    val intent = Intent(this, com.pelvirix.pelvirix.components.entry.LoginActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }, 1500)
            }
        }
    }

    /**
     * bgView belongs to BaseActivity and is assigned in onCreate. The safe calls below leave its
     * background unset if it is still null when this runs.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()
        // statusBarColor exists only from API 21 and the light-status-bar flag only from API 23,
        // which explains the two separate version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "AuthBackground")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            // ANDing with the inverted flag clears only the light-status-bar bit, so status bar
            // icons draw light on the AuthBackground color and other flags are kept.
            window.decorView.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        copyrightLabel?.setTextColor(getColorWithName(this, "White"))
    }
}
