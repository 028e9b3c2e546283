/*
 * Lets a user start a demo by typing a code or continue as a guest, then hands the server's demo
 * settings to AppDelegate and opens MainTabActivity. onCreate binds the views and routes button
 * clicks, the background tap and the keyboard Done action to beginDemo, back or areaTapped.
 * beginDemo checks the code, sends it with WebUtilities.startDemoWithCode and picks a path from
 * the response. An inline error banner slides by changing its bottom margin, and errorIsPresented
 * keeps showAlert and hideAlert in step. setupColorsForView fills the views from named colors.
 */
package com.pelvirix.pelvirix.components.entry

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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

import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter

class DemoActivity : BaseActivity(), View.OnClickListener {

    private var logoHolder: LinearLayout? = null
    private var logoInnerHolder: ConstraintLayout? = null

    private var errorView: RelativeLayout? = null
    private var errorInnerView: CardView ? = null
    private var errorLabel: TextView ? = null

    private var codeFieldContainer: CardView? = null
    private var codeField: EditText? = null

    private var startDemoButtonContainer: CardView ? = null
    private var startDemoButton: Button? = null

    private var tryGuestButton: Button? = null
    private var loginButton: Button? = null

    private var instructionLabel: TextView? = null

    /**
     * Tracks whether the banner is shown, so showAlert and hideAlert only animate when the state
     * actually changes and repeated calls do nothing.
     */
    private var errorIsPresented = false

    private var progressIndicator: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo)

        bgView = findViewById(R.id.bg_view)

        errorView = findViewById(R.id.error_view)
        errorInnerView = findViewById(R.id.error_inner_view)

        codeFieldContainer = findViewById(R.id.code_field_container)
        startDemoButtonContainer = findViewById(R.id.start_demo_button_container)
        instructionLabel = findViewById(R.id.instruction_label)

        errorLabel = findViewById(R.id.error_label)
        codeField = findViewById(R.id.code_field)
        tryGuestButton = findViewById(R.id.try_guest_button)
        startDemoButton = findViewById(R.id.start_demo_button)
        loginButton = findViewById(R.id.log_in_button)
        progressIndicator = findViewById(R.id.progress_indicator)

        // Taps on the background arrive in onClick and go to areaTapped, which also hides the
        // banner.
        bgView?.setOnClickListener(this)
        tryGuestButton?.setOnClickListener(this)
        startDemoButton?.setOnClickListener(this)
        loginButton?.setOnClickListener(this)

        // Focus gained or lost both hide the banner.
        codeField?.setOnFocusChangeListener { _, _ ->
            hideAlert()
        }

        codeField?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Every edit hides the banner, so a "Please Enter" message goes away as soon as the
            // user types.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                hideAlert()
            }

        })

        // A null event with IME_ACTION_DONE is the soft keyboard's Done key. A hardware Enter
        // carries an event and is ignored here. Returning false leaves the action unconsumed.
        codeField?.setOnEditorActionListener { textView, actionId, event ->
            if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                beginDemo(false)
            }
            return@setOnEditorActionListener false
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.try_guest_button -> {
                beginDemo(true)
            }
            R.id.start_demo_button -> {
                beginDemo(false)
            }
            R.id.log_in_button -> {
                back()
            }
            R.id.bg_view -> {
                areaTapped()
            }
        }
    }

    /**
     * Guest mode skips the empty-code check and still sends whatever text the field holds. A
     * non-guest with a blank code gets the banner and no request.
     */
    private fun beginDemo(isGuest: Boolean) {
        hideKeyboard(this)
        currentFocus?.clearFocus()

        hideAlert()

        // Disabled so a second tap can't send another request while one is pending. It is
        // re-enabled on the validation failure and at the start of the callback.
        startDemoButton?.isEnabled = false

        val code = codeField?.text.toString()

        // Whitespace-only input such as "  \t" becomes "" once \s matches are removed, so it is
        // rejected like an empty field.
        if (!isGuest && (code == "" || code.replace("\\s".toRegex(), "") == "")) {
            showAlert("Please Enter Your Demo Code")
            startDemoButton?.isEnabled = true
            return
        }

        progressIndicator?.visibility = View.VISIBLE
        // The label is cleared while progressIndicator is visible and restored from resources in
        // the callback.
        startDemoButton?.text = ""

        // The callback first resets the spinner and button, so every branch below leaves the
        // screen usable again.
        WebUtilities.startDemoWithCode(this, code) { response ->
            progressIndicator?.visibility = View.INVISIBLE
            startDemoButton?.isEnabled = true
            startDemoButton?.text = resources.getString(R.string.demo_start_demo_button)

            val appName = resources.getString(R.string.app_name)

            if (response != null) {
                // A response with a "code" entry starts the demo directly. Without one, a
                // non-guest must confirm before continuing as a guest, while a guest goes straight
                // in. A null response shows a general alert and stays here.
                response["code"]?.let {
                    setupDemo(response)
                } ?: kotlin.run {
                    if (!isGuest) {
                        run {
                            // Not cancelable, so the dialog closes only through Continue or
                            // Cancel.
                            val builder = AlertDialog.Builder(this).setCancelable(false)
                            builder.setTitle("$appName Demo")
                            builder.setMessage("We're Having Trouble Finding the Code You Entered. Do You Want To Continue as a Guest?")
                            builder.setPositiveButton("Continue") { _, _ ->
                                setupDemo(response)
                            }
                            builder.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.cancel()
                            }
                            builder.create().show()
                        }
                    } else {
                        setupDemo(response)
                    }
                }
            } else {
                displayGeneralAlert(this, "$appName Demo", "We're Having Trouble Finding the Code You Entered. Please Try Again.")
            }
        }
    }

    /**
     * A null map skips storing demo parameters but still navigates. Clearing the field means the
     * screen shows an empty code on return.
     */
    fun setupDemo(demo: Map<String, Any>?) {
        demo?.let {
            AppDelegate.instance.setDemoParameters(it)
        }
        codeField?.setText("")
        startActivity(Intent(this, MainTabActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun areaTapped() {
        super.areaTapped()
        hideAlert()
    }

    /**
     * Shows text in red and animates the banner's bottom margin from its current value to 0 over
     * 250 ms. Example: after hideAlert left it at -120, the margin is -60 at interpolatedTime 0.5
     * and 0 at 1.0.
     */
    private fun showAlert(text: String) {
        if (errorIsPresented) {
            return
        }
        errorIsPresented = true
        errorLabel?.apply {
            this.text = text
            setTextColor(getColorWithName(this@DemoActivity, "Red"))
        }

        object: Animation() {
            /**
             * Built when the animation object is created, so originalMargin is the margin at the
             * moment showAlert runs, not a fixed layout value.
             */
            var params = errorView!!.layoutParams as ConstraintLayout.LayoutParams
            var originalMargin: Int = params.bottomMargin
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                val newParams = errorView?.layoutParams as ConstraintLayout.LayoutParams
                // originalMargin * (1 - interpolatedTime), written back to layoutParams on each
                // frame so the layout itself moves, not just the drawing.
                newParams.bottomMargin = (originalMargin - originalMargin * interpolatedTime).toInt()
                errorView!!.layoutParams = newParams
            }
        }.run {
            duration = 250
            // The margin is already stored in layoutParams on each frame. fillAfter also keeps the
            // final transformation applied.
            fillAfter = true
            errorView?.startAnimation(this)
        }
    }

    /**
     * Animates the bottom margin from 0 to minus the banner's height. Example: height 120 gives
     * -60 at half time and -120 at the end, the value showAlert later starts from.
     */
    private fun hideAlert() {
        if (!errorIsPresented) {
            return
        }

        errorIsPresented = false

        object: Animation() {

            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                val params = errorView?.layoutParams as ConstraintLayout.LayoutParams
                // The start is always 0 here, whatever margin the banner currently has.
                params.bottomMargin = (-errorView!!.height * interpolatedTime).toInt()
                errorView!!.layoutParams = params
            }
        }.run {
            duration = 250
            fillAfter = true
            errorView?.startAnimation(this)
        }
    }

    /**
     * Plays the reverse of the slide used when opening MainTabActivity.
     */
    override fun back() {
        super.back()

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()
        // From Lollipop on, the status bar takes the same AuthBackground color as bgView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "AuthBackground")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clears only the light-status-bar bit and keeps the other flags, so status bar icons
            // draw light on the background.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        errorInnerView?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        codeFieldContainer?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        startDemoButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        setColorFilter(this.errorInnerView?.background?.mutate(), getColorWithName(this, "PrimaryButtonBackground"), null)
        logoHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        logoInnerHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        errorLabel?.setTextColor(getColorWithName(this, "Red"))
        setColorFilter(codeField?.background?.mutate(), getColorWithName(this, "FieldBackground"), null)
        codeField?.setTextColor(getColorWithName(this, "PrimaryText"))
        codeField?.setHintTextColor(getColorWithName(this, "FieldPlaceholder"))
        setColorFilter(startDemoButton?.background?.mutate(), getColorWithName(this, "PrimaryButtonBackground"), null)
        loginButton?.setTextColor(getColorWithName(this, "PrimaryButton"))
        tryGuestButton?.setTextColor(getColorWithName(this, "PrimaryButton"))
        // Tints the spinner's indeterminate drawable, the one shown while a request is pending.
        setColorFilter(progressIndicator?.indeterminateDrawable?.mutate(), getColorWithName(this, "BrandPrimary"), null)
        instructionLabel?.setTextColor(getColorWithName(this, "AuthInstructionText"))
    }
}
