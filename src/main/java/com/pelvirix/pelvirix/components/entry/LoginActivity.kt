/*
 * Runs the sign-in screen. It offers email and password login, ClassLink single sign-on, and a
 * one-time impersonation login on the first resume. Each login path disables the four inputs,
 * swaps a button's label for a spinner, calls WebUtilities, and on success hands off to
 * performLoginActions. On failure it restores the label, hides the spinner, re-enables the inputs
 * and shows a red alert. The ClassLink path stores a random state, opens SSOLoginActivity for a
 * result and checks the returned redirect URL against that state in onActivityResult. A local
 * broadcast receiver fades in the sign-up and demo buttons if their flags turn on after the screen
 * is built.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.Environment
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.getPx
import com.pelvirix.pelvirix.getQueryStringParameter
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.regex.Pattern

/**
 * The activity is its own click listener, so one onClick handles the background and every button
 * by switching on the view id.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    private var errorView: RelativeLayout? = null
    private var errorInnerView: CardView? = null
    private var emailFieldContainer: CardView? = null
    private var passwordFieldContainer: CardView? = null
    private var signInButtonContainer: CardView? = null
    private var classlinkButtonContainer: CardView? = null
    private var dividerContainer: LinearLayout? = null
    private var dividerDecorationLeft: View? = null
    private var dividerDecorationRight: View? = null
    private var logoHolder: LinearLayout? = null
    private var logoInnerHolder: ConstraintLayout? = null
    private var logoImage: ImageView? = null
    private var errorLabel: TextView? = null
    private var dividerText: TextView? = null
    /**
     * emailField, passwordField, emailButton and classlinkButton are not private, unlike the other
     * views, so code outside this class can reach them.
     */
    var emailField: EditText? = null
    var passwordField: EditText? = null
    private var forgotButton: Button? = null
    var emailButton: Button? = null
    var classlinkButton: Button? = null
    private var signUpButton: Button? = null
    private var demoButton: Button? = null
    private var emailProgressIndicator: ProgressBar? = null
    private var classlinkProgressIndicator: ProgressBar? = null

    /**
     * Becomes true on the first onResume, so handleImpersonationRequest runs once per activity
     * instance rather than on every return to the screen.
     */
    private var viewDidAppear: Boolean = false
    /**
     * Holds the state value for the outstanding ClassLink request. createClientState sets it, and
     * handleClasslinkLogin clears it as soon as a matching redirect is accepted.
     */
    private var classlinkStateParam: String? = null

    /**
     * Request codes that onActivityResult uses to tell the SSO result apart from the
     * create-account result.
     */
    private val SSO_LOGIN_PERMISSION_CODE: Int = 1112
    private val CREATE_ACCOUNT_CODE: Int = 1113

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val bgView = findViewById<View>(R.id.bg_view)
        // Stored on the bgView property from BaseActivity, since this class declares none.
        // setupColorsForView paints it, and taps on it reach areaTapped through onClick.
        this.bgView = bgView

        val errorView = findViewById<RelativeLayout>(R.id.error_view)
        this.errorView = errorView

        val errorInnerView = findViewById<CardView>(R.id.error_inner_view)
        this.errorInnerView = errorInnerView

        val emailFieldContainer = findViewById<CardView>(R.id.email_field_container)
        this.emailFieldContainer = emailFieldContainer

        val passwordFieldContainer = findViewById<CardView>(R.id.password_field_container)
        this.passwordFieldContainer = passwordFieldContainer

        val signInButtonContainer = findViewById<CardView>(R.id.sign_in_button_container)
        this.signInButtonContainer = signInButtonContainer

        val classlinkButtonContainer = findViewById<CardView>(R.id.classlink_button_container)
        this.classlinkButtonContainer = classlinkButtonContainer

        val dividerContainer = findViewById<LinearLayout>(R.id.or_seperator)
        this.dividerContainer = dividerContainer

        val dividerDecorationLeft = findViewById<View>(R.id.divider_decoration_left)
        this.dividerDecorationLeft = dividerDecorationLeft

        val dividerDecorationRight = findViewById<View>(R.id.divider_decoration_right)
        this.dividerDecorationRight = dividerDecorationRight

        val logoImage = findViewById<ImageView>(R.id.pelvirix_logo)
        this.logoImage = logoImage

        val errorLabel = findViewById<TextView>(R.id.error_label)
        this.errorLabel = errorLabel

        val dividerText = findViewById<TextView>(R.id.divider_text)
        this.dividerText = dividerText

        val emailField = findViewById<EditText>(R.id.email_field)
        this.emailField = emailField

        val passwordField = findViewById<EditText>(R.id.password_field)
        this.passwordField = passwordField

        val forgotButton = findViewById<Button>(R.id.forgot_button)
        this.forgotButton = forgotButton

        val emailButton = findViewById<Button>(R.id.sign_in_button)
        this.emailButton = emailButton

        val classlinkButton = findViewById<Button>(R.id.classlink_button)
        this.classlinkButton = classlinkButton

        val signUpButton = findViewById<Button>(R.id.sign_up_button)
        this.signUpButton = signUpButton

        val demoButton = findViewById<Button>(R.id.demo_button)
        this.demoButton = demoButton

        val emailProgressIndicator = findViewById<ProgressBar>(R.id.email_progress_indicator)
        this.emailProgressIndicator = emailProgressIndicator

        val classlinkProgressIndicator = findViewById<ProgressBar>(R.id.classlink_progress_indicator)
        this.classlinkProgressIndicator = classlinkProgressIndicator

        bgView?.setOnClickListener(this)
        forgotButton?.setOnClickListener(this)
        emailButton?.setOnClickListener(this)
        classlinkButton?.setOnClickListener(this)
        signUpButton?.setOnClickListener(this)
        demoButton?.setOnClickListener(this)

        // INVISIBLE rather than GONE keeps the layout stable, and handlePlatformInitialize later
        // fades in only buttons that are still INVISIBLE.
        signUpButton?.setVisibility(if(AppDelegate.displayPlatformSchemaOption1) View.VISIBLE else View.INVISIBLE)
        demoButton?.setVisibility(if(AppDelegate.displayPlatformSchemaOption2) View.VISIBLE else View.INVISIBLE)

        // The logo is hidden on short screens. A display 960 pixels tall hides it, and one 1280
        // pixels tall shows it.
        if(this.resources.displayMetrics.heightPixels <= 960) {
            logoImage?.setVisibility(View.INVISIBLE)
        }
        else {
            logoImage?.setVisibility(View.VISIBLE)
        }

        // When the url_scheme string resource equals this value, ClassLink is not offered. The
        // divider, the ClassLink button and its spinner are hidden.
        if(this.resources.getString(R.string.url_scheme) == "keelerqik") {
            dividerContainer?.setVisibility(View.INVISIBLE)
            classlinkButtonContainer?.setVisibility(View.INVISIBLE)
            classlinkProgressIndicator?.setVisibility(View.INVISIBLE)

            // Setting the demo button's height and bottom margin to 0 collapses it, so it takes no
            // space in the RelativeLayout.
            val params = demoButton?.layoutParams as RelativeLayout.LayoutParams

            params.height = 0
            params.bottomMargin = 0

            demoButton?.setLayoutParams(params)
        }

        // Gaining or losing focus in either field dismisses any alert that is showing.
        emailField?.setOnFocusChangeListener { v, hasFocus -> hideAlert() }
        passwordField?.setOnFocusChangeListener { v, hasFocus -> hideAlert() }

        emailField?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                hideAlert()
            }
        })

        // Only a non-empty password dismisses the alert. When a failed login clears the field with
        // setText(""), the watcher sees length 0, so the error that was just shown stays up.
        passwordField?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(s.length > 0) {
                    hideAlert()
                }
            }
        })

        // Return on the soft keyboard's Done action submits the form.
        passwordField?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The soft keyboard sends IME_ACTION_DONE with a null event, while hardware keys
                // deliver a KeyEvent and are ignored here. Returning false leaves the default
                // handling of the action in place.
                if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                    loginUser()
                }
                return false
            }
        })

        // Paired with the unregister call in onDestroy, so the receiver lives exactly as long as
        // this activity.
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(platformInitializeReceiver, IntentFilter(Constants.updatePlatformPostInitializeNotification))
    }

    override fun onResume() {
        super.onResume()

        // Impersonation runs from onResume rather than onCreate, so the views are already on
        // screen when the spinner appears.
        if(!viewDidAppear) {
            viewDidAppear = true

            handleImpersonationRequest()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Any exception from unregistering is caught and printed, so it cannot interrupt
        // destruction.
        try {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(platformInitializeReceiver)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.bg_view -> {
                areaTapped()
            }

            R.id.sign_in_button -> {
                loginUser()
            }

            R.id.classlink_button -> {
                handleClassLinkAuthStart()
            }

            R.id.forgot_button -> {
                moveToForgotPassword()
            }

            R.id.sign_up_button -> {
                moveToSignUp()
            }

            R.id.demo_button -> {
                startDemo()
            }
        }
    }

    private fun loginUser() {
        // Clearing focus fires the fields' focus listeners, which also hide the alert.
        hideKeyboard(this)

        val currentFocus = currentFocus

        if(currentFocus != null) {
            currentFocus.clearFocus()
        }

        hideAlert()

        // All four inputs stay disabled while validation and the request run, so a second tap
        // cannot start a parallel login. Every exit path below re-enables them.
        emailButton?.setEnabled(false)
        classlinkButton?.setEnabled(false)
        emailField?.setEnabled(false)
        passwordField?.setEnabled(false)

        // The email is lowercased before it is validated and sent. The password is sent exactly as
        // typed.
        val email = emailField?.text.toString().lowercase()
        val password = passwordField?.text.toString()

        // Builds a character class from the quoted contents of Constants.textRegex, so an email
        // containing any one of those characters fails the check below.
        val pattern = Pattern.compile("[" + Pattern.quote(Constants.textRegex) + "]", Pattern.CASE_INSENSITIVE)

        // Rejects an empty email, an email made only of whitespace (for example three spaces,
        // which becomes "" after removal), or one containing a forbidden character.
        if(email == "" || email.replace("\\s".toRegex(), "") == "" || pattern.matcher(email).find()) {
            showAlert("Please Enter Your Email")
            emailButton?.setEnabled(true)
            classlinkButton?.setEnabled(true)
            emailField?.setEnabled(true)
            passwordField?.setEnabled(true)

            return
        }

        // A password of only spaces is rejected. A password that merely contains spaces is
        // accepted unchanged.
        if(password == "" || password.replace("\\s".toRegex(), "") == "") {
            showAlert("Please Enter Your Password")
            emailButton?.setEnabled(true)
            classlinkButton?.setEnabled(true)
            emailField?.setEnabled(true)
            passwordField?.setEnabled(true)

            return
        }

        // Emptying the button's text lets the progress indicator show in its place.
        emailButton?.setText("")
        emailProgressIndicator?.setVisibility(View.VISIBLE)

        // On success the email button and its spinner are passed to performLoginActions. On
        // failure the label is restored from resources, the password is cleared and the inputs are
        // enabled again.
        WebUtilities.loginStandardUser(this, email, password, true) { success ->
            if(success) {
                performLoginActions(emailButton!!, emailProgressIndicator!!, "standard")
            }
            else {
                showAlert("Invalid Email Or Password")
                emailButton?.setText(resources.getString(R.string.login_sign_in_button))
                emailProgressIndicator?.setVisibility(View.INVISIBLE)

                passwordField?.setText("")

                emailButton?.setEnabled(true)
                classlinkButton?.setEnabled(true)
                emailField?.setEnabled(true)
                passwordField?.setEnabled(true)
            }
        }
    }

    /**
     * Starts ClassLink sign-in. It disables the inputs, shows the ClassLink spinner, builds the
     * authorization URL and opens SSOLoginActivity, whose result arrives in onActivityResult.
     */
    private fun handleClassLinkAuthStart() {
        hideKeyboard(this)

        val currentFocus = currentFocus

        if(currentFocus != null) {
            currentFocus.clearFocus()
        }

        hideAlert()

        emailButton?.setEnabled(false)
        classlinkButton?.setEnabled(false)
        emailField?.setEnabled(false)
        passwordField?.setEnabled(false)

        classlinkButton?.setText("")
        classlinkProgressIndicator?.setVisibility(View.VISIBLE)

        // Must run before the URL is built, because the URL embeds classlinkStateParam.
        createClientState()

        val platformAppDelegate = AppDelegate.instance

        // Marks the ClassLink auth as in session. onActivityResult sets it to complete when
        // SSOLoginActivity returns OK.
        platformAppDelegate.setStatusForAuth("classlink", "insession")

        val scope = "profile"
        // Only the callback base URL is percent-encoded. The method parameter is appended after
        // encoding.
        val callbackUrl = URLEncoder.encode(Environment.CLASSLINK_CALLBACK_URL(this), "utf-8") + "?method=signin-android"
        // Requests scope profile with response_type code. With a state of aB3kQ9zX, the URL ends
        // in &response_type=code&state=aB3kQ9zX.
        val authUrl = Environment.CLASSLINK_REQUEST_URL() + "?scope=" + scope + "&redirect_uri=" + callbackUrl + "&client_id=" + Environment.CLASSLINK_ID() + "&response_type=code&state=" + classlinkStateParam

        val intent = Intent(this, SSOLoginActivity::class.java)

        intent.putExtra("request_url", authUrl)

        startActivityForResult(intent, SSO_LOGIN_PERMISSION_CODE)
        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    /**
     * Checks the redirect URL that SSOLoginActivity returned and, if it is valid, exchanges its
     * code through WebUtilities.loginClassLinkUser.
     */
    private fun handleClasslinkLogin(url: String?) {
        if(url != null) {
            val code = getQueryStringParameter(url, "code")
            val state = getQueryStringParameter(url, "state")
            val error = getQueryStringParameter(url, "error")

            // Accepts the redirect only if it has no error parameter, a non-empty code, and a
            // non-empty state equal to the stored one. A returned state of Zz11Yy22 against a
            // stored aB3kQ9zX, or any state after the stored value was cleared to null, goes to
            // the error branch.
            if(error == null && code != null && code != "" && state != null && state != "" && state == classlinkStateParam) {
                // Clearing the stored state first means the same redirect cannot be accepted a
                // second time.
                classlinkStateParam = null

                WebUtilities.loginClassLinkUser(code, this) { success, route ->
                    if(success) {
                        // Only the signin route logs in. Any other successful route means no
                        // linked account exists, so the UI is reset and CreateAccountActivity is
                        // opened with entry=classlink.
                        if(route == "signin") {
                            performLoginActions(classlinkButton!!, classlinkProgressIndicator!!, "classlink")
                        }
                        else {
                            classlinkButton?.setText(resources.getString(R.string.login_sign_in_classlink_button))
                            classlinkProgressIndicator?.setVisibility(View.INVISIBLE)

                            emailButton?.setEnabled(true)
                            classlinkButton?.setEnabled(true)
                            emailField?.setEnabled(true)
                            passwordField?.setEnabled(true)
                            handleClassLinkError("Please Create A ClassLink Account")

                            // Opened with startActivity, not for a result, so the email-prefill
                            // branch in onActivityResult does not run for this path.
                            val intent = Intent(this@LoginActivity, CreateAccountActivity::class.java)

                            intent.putExtra("query_string", "&entry=classlink")

                            startActivity(intent)
                            this@LoginActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }
                    else {
                        handleClassLinkError("We're Having Trouble Signing You In")
                    }
                }
            }
            else {
                handleClassLinkError("We're Having Trouble Signing You In")
            }
        }
        else {
            handleClassLinkError("We're Having Trouble Signing You In")
        }
    }

    /**
     * Chooses a literal label from type, where standard gives Sign In and any other value gives
     * Sign In with ClassLink. It then passes what the three-argument performLoginActions overload
     * returns to fetchRoleForCurrentUser.
     */
    private fun performLoginActions(button: Button, indicator: ProgressBar, type: String) {
        val buttonText = if(type == "standard") "Sign In" else "Sign In with ClassLink"

        WebUtilities.fetchRoleForCurrentUser(this, performLoginActions(button, buttonText, indicator))
    }

    /**
     * Shows the message, then restores only the ClassLink button's label and spinner before
     * re-enabling all four inputs. It is used only on ClassLink paths, so the email button's label
     * is never touched here.
     */
    private fun handleClassLinkError(msg: String) {
        showAlert(msg)
        classlinkButton?.setText(resources.getString(R.string.login_sign_in_classlink_button))
        classlinkProgressIndicator?.setVisibility(View.INVISIBLE)

        emailButton?.setEnabled(true)
        classlinkButton?.setEnabled(true)
        emailField?.setEnabled(true)
        passwordField?.setEnabled(true)
    }

    // Builds the random OAuth state value that is checked when ClassLink redirects back
    private fun createClientState() {
        // The alphabet has 62 characters, and SecureRandom picks each one.
        val allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        var state = ""

        // 0..7 is inclusive, so the loop runs eight times. That gives 62^8, about 2.18e14,
        // possible states.
        for(i in 0..7) {
            val char = allowedChars[random.nextInt(allowedChars.length)]
            state += char
        }

        classlinkStateParam = state
    }

    /**
     * Signs in with a token from the app's stored auth status. It uses the email button and its
     * spinner as the busy indicator.
     */
    private fun handleImpersonationRequest() {
        val platformAppDelegate = AppDelegate.instance
        val impersonationToken = platformAppDelegate.getStatusForAuth("impersonation")

        // A stored value of complete means there is nothing to do. Any other stored value is
        // passed on as the impersonation token.
        if(impersonationToken == "complete") {
            return
        }

        emailButton?.setEnabled(false)
        classlinkButton?.setEnabled(false)
        emailField?.setEnabled(false)
        passwordField?.setEnabled(false)

        emailButton?.setText("")
        emailProgressIndicator?.setVisibility(View.VISIBLE)

        // The stored status is cleared before the request is sent, so the token is consumed
        // whether the request succeeds or fails.
        platformAppDelegate.setStatusForAuth("impersonation", null)

        WebUtilities.impersonateStandardUser(this, impersonationToken) { success ->
            if(success) {
                performLoginActions(emailButton!!, emailProgressIndicator!!, "standard")
            }
            else {
                showAlert("We're Having Trouble Signing You In")
                emailButton?.setText(resources.getString(R.string.login_sign_in_button))
                emailProgressIndicator?.setVisibility(View.INVISIBLE)

                passwordField?.setText("")

                emailButton?.setEnabled(true)
                classlinkButton?.setEnabled(true)
                emailField?.setEnabled(true)
                passwordField?.setEnabled(true)
            }
        }
    }

    /**
     * Created during construction, before onCreate runs, so it already exists when onCreate
     * registers it.
     */
    private val platformInitializeReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handlePlatformInitialize()
        }
    }

    private fun handlePlatformInitialize() {
        // Fades in the sign-up button over 250 ms only if it is still INVISIBLE and its flag is
        // now true. A button that is already visible is not animated again, and none is ever
        // hidden here.
        if(signUpButton != null && signUpButton!!.getVisibility() == View.INVISIBLE && AppDelegate.displayPlatformSchemaOption1) {
            signUpButton?.setAlpha(0f)
            signUpButton?.setVisibility(View.VISIBLE)
            signUpButton!!.animate().alpha(1f).setDuration(250L).start()
        }

        // Applies the same rule to the demo button, using displayPlatformSchemaOption2.
        if(demoButton != null && demoButton!!.getVisibility() == View.INVISIBLE && AppDelegate.displayPlatformSchemaOption2) {
            demoButton?.setAlpha(0f)
            demoButton?.setVisibility(View.VISIBLE)
            demoButton!!.animate().alpha(1f).setDuration(250L).start()
        }
    }

    private fun moveToSignUp() {
        val intent = Intent(this, CreateAccountActivity::class.java)

        // Started for a result, so an email returned by CreateAccountActivity is filled into the
        // email field in onActivityResult.
        startActivityForResult(intent, CREATE_ACCOUNT_CODE)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun startDemo() {
        val intent = Intent(this, DemoActivity::class.java)

        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun moveToForgotPassword() {
        val intent = Intent(this, ForgotPasswordActivity::class.java)

        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Runs the base tap handling first, then dismisses any alert.
     */
    override fun areaTapped() {
        super.areaTapped()

        hideAlert()
    }

    /**
     * Tracks whether the alert panel is shown, so showAlert and hideAlert animate only on a real
     * change of state.
     */
    private var errorIsPresented = false

    /**
     * Public so other code can raise the alert. While an alert is already shown, a new call
     * changes nothing, including the message. loginUser therefore calls hideAlert first.
     */
    public fun showAlert(message: String) {
        if(!errorIsPresented) {
            errorIsPresented = true

            errorLabel?.setText(message)
            errorLabel?.setTextColor(getColorWithName(this, "Red"))

            val animation = object: Animation() {
                // The start margin is captured once, when the animation object is built, so each
                // frame interpolates from where the panel was at that moment.
                var params = errorView!!.layoutParams as ConstraintLayout.LayoutParams
                var originalMargin = params.bottomMargin

                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val p = errorView?.layoutParams as ConstraintLayout.LayoutParams

                    // Moves the bottom margin linearly to 0. Starting from -120, it is -60 at half
                    // time and 0 at the end.
                    p.bottomMargin = (originalMargin - (originalMargin * interpolatedTime)).toInt()

                    // Changing the layout params triggers a real layout pass, so the panel
                    // actually moves, rather than only being drawn elsewhere.
                    errorView!!.setLayoutParams(p)
                }
            }

            animation.duration = 250L
            // fillAfter keeps the last frame's state once the 250 ms animation finishes.
            animation.fillAfter = true

            errorView?.startAnimation(animation)
        }
    }

    private fun hideAlert() {
        if(errorIsPresented) {
            errorIsPresented = false

            val animation = object: Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val p = errorView?.layoutParams as ConstraintLayout.LayoutParams

                    // Slides the panel down by its own height. A 120-pixel panel ends at a bottom
                    // margin of -120, which showAlert later uses as its start value.
                    p.bottomMargin = (-errorView!!.height * interpolatedTime).toInt()

                    errorView!!.setLayoutParams(p)
                }
            }

            animation.duration = 250L
            animation.fillAfter = true

            errorView?.startAnimation(animation)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == SSO_LOGIN_PERMISSION_CODE) {
            // On OK, ClassLink is marked complete and the returned url is checked. A missing url
            // extra passes null, which handleClasslinkLogin treats as an error. An error result
            // resets the ClassLink UI.
            if(resultCode == Constants.ACTIVITY_RESULT_OK) {
                val platformAppDelegate = AppDelegate.instance

                platformAppDelegate.setStatusForAuth("classlink", "complete")
                handleClasslinkLogin(data?.getStringExtra("url"))
            }
            else if(resultCode == Constants.ACTIVITY_RESULT_ERROR) {
                handleClassLinkError("We're Having Trouble Signing You In")
            }
        }
        else if(requestCode == CREATE_ACCOUNT_CODE && resultCode == Constants.ACTIVITY_RESULT_OK) {
            emailField?.setText(data?.getStringExtra("email"))
        }
    }

    override fun setupColorsForView() {
        super.setupColorsForView()

        // statusBarColor exists only from API 21, so older devices keep their default status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "AuthBackground")
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val view = window.decorView

            // Clears only the light-status-bar bit and keeps the other flags, so the status bar
            // icons are drawn light over the auth background.
            view.systemUiVisibility = view.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        bgView?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        errorInnerView?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        emailFieldContainer?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        passwordFieldContainer?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        signInButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))
        classlinkButtonContainer?.setCardBackgroundColor(getColorWithName(this, "PrimaryButtonBackground"))

        // mutate() gives this view its own drawable state, so the color filter does not tint other
        // views that share the same drawable resource.
        var drawable = errorInnerView?.getBackground()?.mutate()
        setColorFilter(drawable, getColorWithName(this, "PrimaryButtonBackground"), null)

        logoHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        logoInnerHolder?.setBackgroundColor(getColorWithName(this, "AuthBackground"))
        errorLabel?.setTextColor(getColorWithName(this, "Red"))

        drawable = emailField?.getBackground()?.mutate()
        setColorFilter(drawable, getColorWithName(this, "FieldBackground"), null)

        drawable = passwordField?.getBackground()?.mutate()
        setColorFilter(drawable, getColorWithName(this, "FieldBackground"), null)

        emailField?.setTextColor(getColorWithName(this, "PrimaryText"))
        passwordField?.setTextColor(getColorWithName(this, "PrimaryText"))
        emailField?.setHintTextColor(getColorWithName(this, "FieldPlaceholder"))
        passwordField?.setHintTextColor(getColorWithName(this, "FieldPlaceholder"))

        drawable = emailButton?.getBackground()?.mutate()
        setColorFilter(drawable, getColorWithName(this, "PrimaryButtonBackground"), null)

        drawable = classlinkButton?.getBackground()?.mutate()
        setColorFilter(drawable, getColorWithName(this, "PrimaryButtonBackground"), null)

        // The safe cast skips the stroke when the demo button's background is not a
        // GradientDrawable. Otherwise a stroke of about 1.7 dp is drawn in the PrimaryButton
        // color.
        var gradientDrawable = demoButton?.getBackground()?.mutate() as? GradientDrawable
        gradientDrawable?.setStroke(getPx(1.7f), getColorWithName(this, "PrimaryButton"))

        demoButton?.setTextColor(getColorWithName(this, "PrimaryButton"))
        signUpButton?.setTextColor(getColorWithName(this, "PrimaryButton"))
        forgotButton?.setTextColor(getColorWithName(this, "PrimaryButton"))

        // Tints the spinning drawable of each progress indicator with the brand color.
        drawable = emailProgressIndicator?.indeterminateDrawable?.mutate()
        setColorFilter(drawable, getColorWithName(this, "BrandPrimary"), null)

        drawable = classlinkProgressIndicator?.indeterminateDrawable?.mutate()
        setColorFilter(drawable, getColorWithName(this, "BrandPrimary"), null)

        drawable = dividerDecorationLeft?.getBackground()?.mutate()
        setColorFilter(drawable, getColorWithName(this, "PrimaryButton"), null)

        drawable = dividerDecorationRight?.getBackground()?.mutate()
        setColorFilter(drawable, getColorWithName(this, "PrimaryButton"), null)

        dividerText?.setTextColor(getColorWithName(this, "PrimaryButton"))
    }
}
