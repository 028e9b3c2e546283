/*
 * Lets a user request a password reset link for an email address. onCreate binds the views, and
 * clicks, focus changes, typing and the keyboard's Done action then drive the screen through
 * beginForgotPassword, areaTapped, back and hideAlert. beginForgotPassword checks the text
 * locally, then asks ValidationUtilities whether the account exists, then calls WebUtilities to
 * start the reset. It reports each outcome through showAlert. showAlert and hideAlert share
 * errorIsPresented, so each animates only when the alert actually changes state, and
 * setupColorsForView themes every bound view from named colors.
 */
package com.pelvirix.pelvirix.components.entry

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.ValidationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities

import java.util.regex.Pattern

/**
 * Acts as its own click listener, so onClick tells the background, send and log-in buttons apart
 * by view id.
 */
class ForgotPasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * View references filled in onCreate from activity_forgot_password; most uses go through safe
     * calls so a missing view is skipped.
     */
    private var errorView: RelativeLayout? = null
    private var errorInnerView: CardView? = null
    private var emailFieldContainer: CardView? = null
    private var sendLinkButtonContainer: CardView? = null
    private var instructionLabel: TextView? = null
    private var errorLabel: TextView? = null
    private var emailField: EditText? = null
    private var sendLinkButton: Button? = null
    private var loginButton: Button? = null
    private var logoHolder: LinearLayout? = null
    private var logoInnerHolder: ConstraintLayout? = null
    private var progressIndicator: ProgressBar? = null

    // Check if the error alert is presented.
    private var errorIsPresented = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        // bgView is declared in BaseActivity, not here; tapping it reaches areaTapped through
        // onClick.
        bgView = findViewById(R.id.bg_view)
        errorView = findViewById(R.id.error_view)
        errorInnerView = findViewById(R.id.error_inner_view)
        emailFieldContainer = findViewById(R.id.email_field_container)
        sendLinkButtonContainer = findViewById(R.id.send_link_button_container)
        instructionLabel = findViewById(R.id.instruction_label)
        errorLabel = findViewById(R.id.error_label)
        emailField = findViewById(R.id.email_field)
        sendLinkButton = findViewById(R.id.send_link_button)
        loginButton = findViewById(R.id.log_in_button)
        progressIndicator = findViewById(R.id.progress_indicator)

        // setup handlers
        bgView?.setOnClickListener(this)
        sendLinkButton?.setOnClickListener(this)
        loginButton?.setOnClickListener(this)
        // Gaining or losing focus both hide the alert.
        emailField?.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                hideAlert()
            }
        }
        emailField?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Any edit hides the alert, so a message disappears as soon as the user starts
            // correcting the address.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                hideAlert()
            }

            override fun afterTextChanged(editable: Editable) {
            }

        })
        emailField?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the soft keyboard's Done action with no key event starts the request;
                // returning false leaves the action unconsumed so default handling still runs.
                if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                    beginForgotPassword()
                }
                return false
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.send_link_button -> beginForgotPassword()
            R.id.bg_view -> areaTapped()
            R.id.log_in_button -> back()
        }
    }

    /**
     * Runs the whole reset flow; every failure branch restores the button label, hides the spinner
     * and re-enables the button so the user can retry.
     */
    private fun beginForgotPassword() {
        hideKeyboard(this)

        // resign focus from the edit field
        currentFocus?.clearFocus()
        hideAlert()

        // Disabled before any check so repeated taps or Done presses cannot start overlapping
        // requests; on success it stays disabled until back() closes the screen.
        sendLinkButton?.isEnabled = false

        // Make sure there is an email.
        val email = emailField?.text.toString()
        // Quoting Constants.textRegex inside brackets makes a character class, so find() succeeds
        // if the email holds any single character from that string, in either letter case.
        val pattern = Pattern.compile("[" + Pattern.quote(Constants.textRegex) + "]", Pattern.CASE_INSENSITIVE)
        // Passes only text that is non-empty, not all whitespace, and free of those characters;
        // for example "   " fails the second test.
        if (email.isNotEmpty() && email.replace("\\s".toRegex(), "").isNotEmpty() && !pattern.matcher(email).find()) {
            // Show the loader overlay.
            sendLinkButton?.text = ""
            progressIndicator?.visibility = View.VISIBLE
            // Check if there is an account associated with this email address.
            ValidationUtilities.validateEmail(email) { valid, exists ->
                if (!valid) {
                    showAlert("Please Enter Your Email")
                    sendLinkButton?.text = resources.getString(R.string.forgot_password_send_button)
                    progressIndicator?.visibility = View.INVISIBLE
                    sendLinkButton?.isEnabled = true
                } else if (!exists) {
                    showAlert("We Can't Find An Account With Your Email")
                    sendLinkButton?.text = resources.getString(R.string.forgot_password_send_button)
                    progressIndicator?.visibility = View.INVISIBLE
                    sendLinkButton?.isEnabled = true
                } else {
                    // Reached only when the address is valid and an account exists for it.
                    WebUtilities.beginPasswordResetWithEmail(this, email) { success, error ->
                        if (!success || error != null) {
                            showAlert("An Error Occurred While Resetting Your Email")
                            sendLinkButton?.text = resources.getString(R.string.forgot_password_send_button)
                            progressIndicator?.visibility = View.INVISIBLE
                            sendLinkButton?.isEnabled = true
                        } else {
                            showAlert("Success! Check Your Email.")
                            sendLinkButton?.text = resources.getString(R.string.forgot_password_send_button)
                            progressIndicator?.visibility = View.INVISIBLE
                            // After success the button stays disabled, and back() runs after
                            // Constants.resetDelay milliseconds so the success message can be read
                            // first.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    back()
                                }
                            }, Constants.resetDelay)
                        }
                    }
                }
            }
        } else {
            showAlert("Please Enter Your Email")
            sendLinkButton?.isEnabled = true
        }
    }

    /**
     * Adds hideAlert to the base tap handling, so tapping the background dismisses the alert.
     */
    override fun areaTapped() {
        super.areaTapped()
        hideAlert()
    }

    /**
     * Text and color are set only when no alert is showing, so the slide-in always starts from the
     * hidden position.
     */
    fun showAlert(text: String) {
        if (!errorIsPresented) {
            errorIsPresented = true
            errorLabel?.text = text
            errorLabel?.setTextColor(getColorWithName(this, "Red"))

            // Show the alert.
            val anim = object : Animation() {

                internal var params : ConstraintLayout.LayoutParams
                internal var originalMargin : Int

                // Captures the bottom margin when the animation is created, which after a
                // hideAlert is minus the view's height.
                init {
                    params = errorView!!.layoutParams as ConstraintLayout.LayoutParams
                    originalMargin = params.bottomMargin
                }

                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val params = errorView?.layoutParams as ConstraintLayout.LayoutParams
                    // Moves the margin linearly from originalMargin to 0; with originalMargin
                    // -120, halfway gives -60 and the end gives 0, sliding the alert into place.
                    params.bottomMargin = (this.originalMargin - interpolatedTime * this.originalMargin).toInt()
                    errorView!!.layoutParams = params
                }
            }
            anim.duration = 250
            anim.fillAfter = true
            errorView?.startAnimation(anim)
        }
    }
    private fun hideAlert() {
        if (errorIsPresented) {
            errorIsPresented = false
            // Hide the alert.
            val anim = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val params: ConstraintLayout.LayoutParams =
                        errorView?.layoutParams as ConstraintLayout.LayoutParams
                    // Moves the margin from 0 to minus the view's height; with height 120, halfway
                    // gives -60 and the end gives -120, and showAlert later starts from that
                    // value.
                    params.bottomMargin = (-errorView!!.height * interpolatedTime).toInt()
                    errorView!!.layoutParams = params
                }
            }
            anim.duration = 250
            anim.fillAfter = true
            errorView?.startAnimation(anim)
        }
    }

    /**
     * Adds a slide-in-left, slide-out-right transition to the base back navigation.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // Window.statusBarColor exists only from Lollipop, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = getColorWithName(this, "AuthBackground")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = this.window
            val decorView = window.decorView
            val systemUiVisibility = decorView.systemUiVisibility
            // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, available from Marshmallow, makes the
            // status bar icons draw in a light color over AuthBackground.
            decorView.systemUiVisibility =
                systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        errorInnerView?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        emailFieldContainer?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        sendLinkButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))

        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other views sharing the same drawable.
        setColorFilter(
            errorInnerView?.background?.mutate(),
            getColorWithName(this, "PrimaryButtonBackground"),
            null
        )

        logoHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        logoInnerHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        errorLabel?.setTextColor(getColorWithName(this, "Red"))

        setColorFilter(
            emailField?.background?.mutate(),
            getColorWithName(this, "FieldBackground"),
            null
        )
        emailField?.setTextColor(getColorWithName(this, "PrimaryText"))
        emailField?.setHintTextColor(getColorWithName(this, "FieldPlaceholder"))

        setColorFilter(
            sendLinkButton?.background?.mutate(),
            getColorWithName(this, "PrimaryButtonBackground"),
            null
        )
        loginButton?.setTextColor(getColorWithName(this, "PrimaryButton"))

        setColorFilter(
            progressIndicator?.indeterminateDrawable?.mutate(),
            getColorWithName(this, "BrandPrimary"),
            null
        )

        instructionLabel?.setTextColor(getColorWithName(this, "AuthInstructionText"))
    }
}
