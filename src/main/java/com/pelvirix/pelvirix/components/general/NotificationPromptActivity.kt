/*
 * Shows a full-screen notification prompt whose accept and close buttons both leave the screen
 * through back(), which adds a slide-down exit. onStart records through AppDelegate that
 * notification permissions were requested, so the flag is set once the screen becomes visible,
 * whichever button is then used. setupColorsForView paints the status bar, background, button
 * cards and labels from named colours.
 */
package com.pelvirix.pelvirix.components.general

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter

class NotificationPromptActivity : BaseActivity(), View.OnClickListener {

    // views
    private var illustration: ImageView? = null
    private var closeButton: Button? = null
    private var acceptButton: Button? = null
    private var titleLabel: TextView? = null
    private var descriptionLabel: TextView? = null
    private var closeButtonContainer: CardView? = null
    private var acceptButtonContainer: CardView? = null
    private var closeIcon: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_prompt)

        // view outlets
        bgView = findViewById<View>(R.id.bg_view)
        illustration = findViewById(R.id.illustration)
        closeButton = findViewById(R.id.close_button)
        acceptButton = findViewById(R.id.accept_button)
        titleLabel = findViewById(R.id.title_label)
        descriptionLabel = findViewById(R.id.description_label)
        closeButtonContainer = findViewById(R.id.close_button_container)
        acceptButtonContainer = findViewById(R.id.accept_button_container)
        closeIcon = findViewById(R.id.close_icon)

        // button actions
        closeButton?.setOnClickListener(this)
        acceptButton?.setOnClickListener(this)

    }

    /**
     * Runs on each start, including a return from the background, so the flag is set even if the
     * user leaves without tapping either button.
     */
    override fun onStart() {
        super.onStart()
        AppDelegate.instance.setDidRequestNotificationPermissions(true)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.accept_button -> {
                requestNotifications()
            }
            R.id.close_button -> {
                this.back()
            }
        }
    }

    /**
     * Leaves the screen the same way the close button does, through back().
     */
    private fun requestNotifications() {
        this.back()
    }

    /**
     * Calls the base back() first and then replaces the transition with the no_animation and
     * slide_down resources.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "AuthBackground")
        }

        // status bar content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        // background
        bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))

        // views
        setColorFilter(closeIcon?.background?.mutate(), ResourcesCompat.getColor(resources, R.color.darkGrey, null), null)
        closeButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        acceptButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        setColorFilter(closeButtonContainer?.background?.mutate(), getColorWithName(this, "White"), null)
        setColorFilter(acceptButton?.background?.mutate(), getColorWithName(this, "PrimaryButtonBackground"), null)
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryButton"))
        descriptionLabel?.setTextColor( getColorWithName(this, "PrimaryButton") )

    }

}
