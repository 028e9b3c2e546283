/*
 * Lets the signed-in user change their password on a screen of three password rows and a footer,
 * drawn by an inner RecyclerView adapter. The adapter's text listeners copy each edit into the
 * activity's currentPassword, newPassword and confirmPassword fields, and it reads them back when
 * a row is bound. Tapping update runs savePassword, which checks those fields in order and
 * re-checks the current password by logging in again. Only then does it set and save the new
 * password in the background. While the request runs, the buttons are disabled and a spinner is
 * shown; this idle state is restored if the login check or the save fails.
 */
package com.pelvirix.pelvirix.components.account

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.ValidationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder

/**
 * The activity is itself the click listener for the background, update and back views, and onClick
 * routes each click by view id.
 */
class ChangePasswordActivity : BaseActivity(), View.OnClickListener {

    // View Elements
    private var navigationBar: LinearLayout? = null
    /**
     * These views stay null until onCreate looks them up, so most uses go through safe calls.
     */
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var updateButton: Button? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var progressIndicator: ProgressBar? = null
    private var recyclerView: RecyclerView? = null

    // Adapter
    private var adapter: RecyclerViewAdapter? = null

    // Values
    private var currentPassword = ""
    /**
     * With currentPassword above, these mirror the rows at adapter positions 0, 1 and 2, so the
     * typed text survives when a row scrolls off and is rebound.
     */
    private var newPassword = ""
    private var confirmPassword = ""

    /*
    ************************************************************
    region - Lifecycle Management
    ************************************************************
    */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        // Setup the views
        bgView = findViewById(R.id.bg_view)
        // bgView is inherited from BaseActivity and assigned just above; it has to be set before
        // its click listener is attached below.
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        updateButton = findViewById(R.id.update_button)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        progressIndicator = findViewById(R.id.progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)

        // Listen for Actions
        bgView?.setOnClickListener(this)
        // Each of these views reports to onClick, whose when branches match on these same ids.
        updateButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)

        // Setup the Recycle View
        recyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter is an inner class, so it reads the activity's password values and calls
        // textFieldDidChange directly.
        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter
    }

    /*
    ************************************************************
    endregion - Lifecycle Management
    ************************************************************
    */

    /*
    ************************************************************
    region - OnClick Handler
    ************************************************************
    */

    override fun onClick(v: View) {
        // Only these three ids are handled; a click from any other view passes through the when
        // with no effect.
        when(v.id) {
            R.id.back_button -> {
                back()
            }
            R.id.update_button -> {
                savePassword()
            }
            R.id.bg_view -> {
                // Tapping the background goes to the inherited areaTapped handler.
                areaTapped()
            }
        }
    }

    /*
    ************************************************************
    endregion - OnClick Handler
    ************************************************************
    */

    /*
    ************************************************************
    region - Saving Data
    ************************************************************
    */

    // This function updates the user object with the new password.
    private fun savePassword() {

        // Hide the Keyboard
        hideKeyboard(this)

        // Clear Focus
        currentFocus?.clearFocus()

        // Set the application name
        val appName = resources.getString(R.string.app_name)

        // Validate the Presence of a Current Password
        if (currentPassword.isEmpty()) {
            // The checks run in order and stop at the first failure, showing one alert and leaving
            // the buttons enabled. For example, when both the current and new passwords are empty,
            // only the current password alert appears.
            displayGeneralAlert(this, appName, "Please Enter Your Current Password.")
        }

        // Validate the Presence of a New Password
        else if (newPassword.isEmpty()) {
            displayGeneralAlert(this, appName, "Please Enter a New Password.")
        }

        // Validate the New Password
        else if (!ValidationUtilities.validatePassword(newPassword)) {
            // ValidationUtilities.validatePassword decides the rule; the alert text only describes
            // it to the user.
            displayGeneralAlert(this, appName, "Your New Password Must Contain 8 Characters, a Number, and an Upper and Lowercase Letter.")
        }

        // Confirm that the New Password was Confirmed
        else if (confirmPassword != newPassword) {
            // The != compares the strings exactly, so a confirmation that differs in any
            // character, including letter case, fails here.
            displayGeneralAlert(this, appName, "Please Confirm Your New Password.")
        }

        // Save the Value Otherwise
        else {

            // Update the State
            updateButton?.isEnabled = false
            // Disabling both buttons and blanking the update label while the spinner shows blocks
            // a second submit and leaving the screen mid-request.
            backButton?.isEnabled = false
            updateButton?.text = ""
            progressIndicator?.visibility = View.VISIBLE

            // Confirm the user password
            val currentUser = WebUtilities.getCurrentUser()
            // The current password is re-checked by logging in again with the current user's
            // username; the callback receives true on success. The !! throws a
            // NullPointerException if there is no current user or its username is null.
            WebUtilities.loginStandardUser(this, currentUser?.getString("username")!!, currentPassword, false) {
                // On a failed login only currentPassword is cleared and the rows are redrawn, so
                // the user retypes it while the new and confirm values stay filled in.
                if (!it) {
                    displayGeneralAlert(this, appName, "Your Current Password Must Match the Password on Your $appName Account.")

                    // Reset the Values
                    currentPassword = ""

                    // Update the Adapter
                    adapter?.notifyDataSetChanged()

                    // Update the State
                    updateButton?.isEnabled = true
                    backButton?.isEnabled = true
                    progressIndicator?.visibility = View.INVISIBLE
                    // The label comes back from the string resource because it was blanked when
                    // the request started.
                    updateButton?.text = resources.getString(R.string.change_password_update_button)
                }

                // The Password was Successfully Validated
                else {

                    // Set the password for the User Account
                    val user = WebUtilities.getCurrentUser()!!
                    // The user is fetched again instead of reusing currentUser; the new password
                    // is set on the object here and sent by the save call below.
                    user.setPassword(newPassword)

                    // Save the User Object
                    user.saveInBackground { error ->
                        if (error == null) {

                            // Update the state
                            progressIndicator?.visibility = View.INVISIBLE
                            // On success the update button stays disabled with a success label, so
                            // it cannot resubmit during the pause; only back is re-enabled.
                            updateButton?.text = "Successfully Updated"
                            // After a 2000 ms delay, back() closes the screen with the slide
                            // transition.
                            backButton?.isEnabled = true

                            // Pause Briefly
                            Handler().postDelayed({

                                                      // Dismiss the View
                                                      back()

                                                  }, 2000)
                        }

                        // Display the Save Error
                        else {

                            // Display a Warning to the User
                            displayGeneralAlert(this, appName, "We're Having Trouble Updating Your Password. Please Try Again.")

                            // Update the State
                            updateButton?.isEnabled = true
                            // A failed save returns to the same idle state as a failed login but
                            // keeps all three entered values.
                            backButton?.isEnabled = true
                            progressIndicator?.visibility = View.INVISIBLE
                            updateButton?.text = resources.getString(R.string.change_password_update_button)
                        }
                    }
                }
            }
        }
    }

    /*
    ************************************************************
    endregion - Saving Data
    ************************************************************
    */

    /*
    ************************************************************
    region - UITextView Handler
    ************************************************************
    */

    // This function proccesses changes to the fields
    internal fun textFieldDidChange(field: EditText, position: Int) {

        // Current Password
        if (position == 0) {
            // The position is the adapter row index: 0 is the current password, 1 the new one, and
            // any other value is the confirmation. Since listeners are only attached to rows 0 to
            // 2, that value is 2.
            currentPassword = field.text.toString()
        }

        // New Password
        else if (position == 1) {
            newPassword = field.text.toString()
        }

        // Confirm Password
        else {
            confirmPassword = field.text.toString()
        }
    }

    /*
    ************************************************************
    endregion - UITextView Handler
    ************************************************************
    */

    /*
    ************************************************************
    region - Dismissal Methods
    ************************************************************
    */

    override fun back() {
        // The base back handling runs first, then overridePendingTransition swaps the default
        // animation for a slide to the right.
        super.back()

        // Animate the Screen Transition
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /*
    ************************************************************
    endregion - Dismissal Methods
    ************************************************************
    */

    /*
    ************************************************************
    region - Coloring Methods
    ************************************************************
    */

    // This function sets the appropriate colors to the views
    override fun setupColorsForView() {
        // The base colors are applied first, then this screen's own; the adapter refresh at the
        // end rebinds the rows, so each FieldViewHolder gets its colors too.
        super.setupColorsForView()

        // Set the Window Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists only from Lollipop, API 21, so older devices skip this step.
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        // BG View
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        // Labels
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        // Buttons
        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        // mutate gives this view its own drawable state, so the color filter does not tint other
        // views that share the same drawable.
        val backBackground = backButtonContainer?.background?.mutate()
        setColorFilter(backBackground, getColorWithName(this, "White"), null)
        val backIconBackground = backIcon?.background?.mutate()
        setColorFilter(backIconBackground, getColorWithName(this, "DarkGrey"), null)
        updateButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))
        updateButton?.setTextColor(getColorWithName(this, "White"))

        // Progress Indicator
        val progressIndicatorBackground = progressIndicator?.indeterminateDrawable?.mutate()
        // Tinting the indeterminate drawable colors the spinner that is shown while a save is
        // running.
        setColorFilter(progressIndicatorBackground, getColorWithName(this, "White"), null)

        // Update the Adapter
        adapter?.notifyDataSetChanged()
    }

    /*
    ************************************************************
    endregion - Coloring Methods
    ************************************************************
    */

    /*
    ************************************************************
    region - Adapter Classes
    ************************************************************
    */

    internal inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this) {

        // View Constants
        private var FIELD_VIEW = 0
        /**
         * FIELD_VIEW, 0, marks the three password rows and FOOTER_VIEW, 1, marks the last row;
         * onCreateViewHolder chooses a layout by these values.
         */
        private val FOOTER_VIEW = 1

        // Return the number of items
        override fun getItemCount(): Int {
            // Four rows: positions 0 to 2 are password fields and position 3 is the footer.
            return 4
        }

        // This function returns the view type for the item
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {

            // Format the Field Views
            if (position < 3) {

                // Get the View Type
                if (enumerate) {
                    // With enumerate true the method only reports a row's view type, so positions
                    // 0 to 2 return FIELD_VIEW and position 3 falls through to FOOTER_VIEW.
                    return FIELD_VIEW
                }

                // Display the Field Holder Values
                else {
                    // The cast relies on onCreateViewHolder having built a FieldViewHolder for
                    // positions 0 to 2. The listeners set below are replaced on every bind, so a
                    // recycled holder always reports its current position to textFieldDidChange
                    // and focusNextField.
                    val fieldHolder = holder as FieldViewHolder

                    // Format the Holder
                    fieldHolder.setupColorsForView(this@ChangePasswordActivity)

                    // Format the Field based on the position
                    if (position == 0) {
                        fieldHolder.label?.text = "Current Password"
                        // The value stored for this row is handed to the holder with its position,
                        // so a rebound row shows what the user already typed.
                        fieldHolder.setViewValue(currentPassword, position)
                        fieldHolder.updateFieldLabel(false)
                        fieldHolder.field?.isEnabled = true
                        // TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD marks the
                        // field as a password for the keyboard, and the transformation method
                        // masks the characters on screen.
                        fieldHolder.field?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        fieldHolder.field?.transformationMethod = PasswordTransformationMethod.getInstance()
                    }

                    // New Password Row
                    else if (position == 1) {
                        fieldHolder.label?.text = "New Password"
                        // Same setup as the current-password row, but it reads and shows
                        // newPassword.
                        fieldHolder.setViewValue(newPassword, position)
                        fieldHolder.updateFieldLabel(false)
                        fieldHolder.field?.isEnabled = true
                        fieldHolder.field?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        fieldHolder.field?.transformationMethod = PasswordTransformationMethod.getInstance()
                    }

                    // Confirm New Password Row
                    else if (position == 2) {
                        fieldHolder.label?.text = "Confirm New Password"
                        // Same setup again, bound to confirmPassword, which savePassword compares
                        // with newPassword.
                        fieldHolder.setViewValue(confirmPassword, position)
                        fieldHolder.updateFieldLabel(false)
                        fieldHolder.field?.isEnabled = true
                        fieldHolder.field?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        fieldHolder.field?.transformationMethod = PasswordTransformationMethod.getInstance()
                    }

                    // Edit Text Listener
                    fieldHolder.textChangedListener = {
                        textFieldDidChange(fieldHolder.field, position)
                    }

                    // Listen for the Field Focus
                    fieldHolder.fieldActionListener = {

                        // Move the Focus to the Next Field
                        focusNextField(recyclerView, fieldHolder.field, position)
                    }
                }
            }

            // The footer row at position 3 reaches this return with nothing to bind.
            return FOOTER_VIEW
        }

        // This function returns the view holder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            // Declare the View Holder
            var itemHolder: RecyclerView.ViewHolder

            // Fetch the Utilities
            val context = parent.context
            val inflater = LayoutInflater.from(context)

            // Create the Field View
            if (viewType == FIELD_VIEW) {
                // attachToRoot is false because the RecyclerView attaches the row itself; passing
                // parent still lets the layout parameters apply.
                val fieldView = inflater.inflate(R.layout.list_item_field, parent, false)
                itemHolder = FieldViewHolder(fieldView, this@ChangePasswordActivity, false, false)
            }

            // Open the Footer View
            else {
                // Any view type other than FIELD_VIEW gets the medium options footer, which
                // setupEnumerateView never binds.
                val footerView = inflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                itemHolder = FooterViewHolder(footerView)
            }

            // Return the View Holder
            return itemHolder
        }
    }

    /*
    ************************************************************
    endregion - Adapter Classes
    ************************************************************
    */
}
