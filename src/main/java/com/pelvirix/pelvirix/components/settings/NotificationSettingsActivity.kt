/*
 * Shows and edits the signed-in user's notification preferences: e-mail and push toggles, and a
 * stock level reminder with an on/off switch, a time of day and a set of weekdays. onCreate loads
 * the user's contactPreferences map into the contactPreferences field, and
 * setCurrentPreferenceState paints every checkmark, the switch and the time from it. Each tap goes
 * through onClick to a handler that changes the map, redraws the affected checkmarks through
 * handleCheckmarkDisplay, and calls updateContactPreferences to write the whole map back to the
 * user and save it in the background. The stock level time, days and active flag sit in a nested
 * map under the "stockLevelSettings" key.
 */
package com.pelvirix.pelvirix.components.settings

import android.app.TimePickerDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.WebUtilities

import java.text.SimpleDateFormat
import java.util.Locale

class NotificationSettingsActivity : BaseActivity(), View.OnClickListener {

    // Navigation Bar
    private var navigationBar: LinearLayout? = null
    /**
     * Navigation bar views are only looked up and colored; only backButton has a click action.
     */
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null

    // Body Views
    private var sundayCheckmark: RelativeLayout? = null
    private var mondayCheckmark: RelativeLayout? = null
    private var tuesdayCheckmark: RelativeLayout? = null
    private var wednesdayCheckmark: RelativeLayout? = null
    private var thursdayCheckmark: RelativeLayout? = null
    private var fridayCheckmark: RelativeLayout? = null
    private var saturdayCheckmark: RelativeLayout? = null
    /**
     * The four preference containers and the seven day containers are tap targets; each is routed
     * by view id in onClick.
     */
    private var allEmailsCheckmark: RelativeLayout? = null
    private var stockLevelEmailsCheckmark: RelativeLayout? = null
    private var allPushCheckmark: RelativeLayout? = null
    private var stockLevelPushCheckmark: RelativeLayout? = null

    /**
     * Labels and sublabels carry no logic and are only colored in setupColorsForView.
     */
    private var emailPreferencesLabel: TextView? = null
    private var emailPreferencesSublabel: TextView? = null
    private var allEmailsLabel: TextView? = null
    private var stockLevelEmailsLabel: TextView? = null
    private var pushPreferencesLabel: TextView? = null
    private var pushPreferencesSublabel: TextView? = null
    private var allPushLabel: TextView? = null
    private var stockLevelPushLabel: TextView? = null
    private var stockLevelPreferencesLabel: TextView? = null
    private var stockLevelPreferencesSublabel: TextView? = null
    private var timeFieldLabel: TextView? = null
    private var daysOfWeekLabel: TextView? = null
    private var sundayLabel: TextView? = null
    private var mondayLabel: TextView? = null
    private var tuesdayLabel: TextView? = null
    private var wednesdayLabel: TextView? = null
    private var thursdayLabel: TextView? = null
    private var fridayLabel: TextView? = null
    private var saturdayLabel: TextView? = null

    private var emailPreferencesBg: CardView? = null
    private var pushPreferencesBg: CardView? = null
    private var stockLevelPreferencesBg: CardView? = null
    /**
     * The layout id of this switch is stock_level_preferences_checkmark. Its checked state mirrors
     * stockLevelSettings["isActive"], and it decides whether stockLevelPreferencesBg is shown.
     */
    private var stockLevelPreferencesSwitch: SwitchCompat? = null

    /**
     * For the four preference toggles, the visibility of these icons is the current on/off state:
     * handlePreferenceCheckmark reads it back to decide which way to flip.
     */
    private var sundayCheckmarkIcon: View? = null
    private var mondayCheckmarkIcon: View? = null
    private var tuesdayCheckmarkIcon: View? = null
    private var wednesdayCheckmarkIcon: View? = null
    private var thursdayCheckmarkIcon: View? = null
    private var fridayCheckmarkIcon: View? = null
    private var saturdayCheckmarkIcon: View? = null
    private var allEmailsCheckmarkIcon: View? = null
    private var stockLevelEmailsCheckmarkIcon: View? = null
    private var allPushCheckmarkIcon: View? = null
    private var stockLevelPushCheckmarkIcon: View? = null

    /**
     * Shows the stored time in 12-hour form; tapping it opens the time picker.
     */
    private var timeField: TextView? = null

    /**
     * Day keys ("sun" to "sat") that are selected. After setCurrentPreferenceState this holds the
     * list taken from stockLevelSettings["days"], and handleDayCheckmark writes it back there
     * after every toggle.
     */
    private var daysOfWeek = arrayListOf<String>()

    /**
     * The user's preference map. Top-level Boolean keys are allEmail, stockLevelEmail, allPush and
     * stockLevelPush; "stockLevelSettings" holds a nested map with isActive, time and days. It
     * starts empty and is replaced in onCreate.
     */
    private var contactPreferences = hashMapOf<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification_settings)

        // bgView is not declared in this class; it is assigned here so setupColorsForView can
        // color it.
        bgView = findViewById<View>(R.id.bg_view)
        navigationBar = findViewById<LinearLayout>(R.id.navigation_bar)
        backButtonContainer = findViewById<CardView>(R.id.back_button_container)
        titleLabel = findViewById<TextView>(R.id.title_label)
        backButton = findViewById<Button>(R.id.back_button)
        backIcon = findViewById<View>(R.id.back_icon)
        sundayCheckmark = findViewById<RelativeLayout>(R.id.sunday_checkmark)
        mondayCheckmark = findViewById<RelativeLayout>(R.id.monday_checkmark)
        tuesdayCheckmark = findViewById<RelativeLayout>(R.id.tuesday_checkmark)
        wednesdayCheckmark = findViewById<RelativeLayout>(R.id.wednesday_checkmark)
        thursdayCheckmark = findViewById<RelativeLayout>(R.id.thursday_checkmark)
        fridayCheckmark = findViewById<RelativeLayout>(R.id.friday_checkmark)
        saturdayCheckmark = findViewById<RelativeLayout>(R.id.saturday_checkmark)
        allEmailsCheckmark = findViewById<RelativeLayout>(R.id.all_emails_checkmark)
        stockLevelEmailsCheckmark = findViewById<RelativeLayout>(R.id.stock_level_emails_checkmark)
        allPushCheckmark = findViewById<RelativeLayout>(R.id.all_push_checkmark)
        stockLevelPushCheckmark = findViewById<RelativeLayout>(R.id.stock_level_push_checkmark)
        emailPreferencesLabel = findViewById<TextView?>(R.id.email_preferences_label)
        emailPreferencesSublabel = findViewById<TextView?>(R.id.email_preferences_sublabel)
        allEmailsLabel = findViewById<TextView?>(R.id.all_emails_label)
        stockLevelEmailsLabel = findViewById<TextView?>(R.id.stock_level_emails_label)
        pushPreferencesLabel = findViewById<TextView?>(R.id.push_preferences_label)
        pushPreferencesSublabel = findViewById<TextView?>(R.id.push_preferences_sublabel)
        allPushLabel = findViewById<TextView?>(R.id.all_push_label)
        stockLevelPushLabel = findViewById<TextView?>(R.id.stock_level_push_label)
        stockLevelPreferencesLabel = findViewById<TextView?>(R.id.stock_level_preferences_label)
        stockLevelPreferencesSublabel = findViewById<TextView?>(R.id.stock_level_preferences_sublabel)
        timeFieldLabel = findViewById<TextView?>(R.id.time_field_label)
        daysOfWeekLabel = findViewById<TextView?>(R.id.days_of_week_label)
        sundayLabel = findViewById<TextView?>(R.id.sunday_label)
        mondayLabel = findViewById<TextView?>(R.id.monday_label)
        tuesdayLabel = findViewById<TextView?>(R.id.tuesday_label)
        wednesdayLabel = findViewById<TextView?>(R.id.wednesday_label)
        thursdayLabel = findViewById<TextView?>(R.id.thursday_label)
        fridayLabel = findViewById<TextView?>(R.id.friday_label)
        saturdayLabel = findViewById<TextView?>(R.id.saturday_label)
        emailPreferencesBg = findViewById<CardView?>(R.id.email_preferences_bg)
        pushPreferencesBg = findViewById<CardView?>(R.id.push_preferences_bg)
        stockLevelPreferencesBg = findViewById<CardView?>(R.id.stock_level_preferences_bg)
        stockLevelPreferencesSwitch = findViewById<SwitchCompat?>(R.id.stock_level_preferences_checkmark)
        sundayCheckmarkIcon = findViewById<View?>(R.id.sunday_checkmark_icon)
        mondayCheckmarkIcon = findViewById<View?>(R.id.monday_checkmark_icon)
        tuesdayCheckmarkIcon = findViewById<View?>(R.id.tuesday_checkmark_icon)
        wednesdayCheckmarkIcon = findViewById<View?>(R.id.wednesday_checkmark_icon)
        thursdayCheckmarkIcon = findViewById<View?>(R.id.thursday_checkmark_icon)
        fridayCheckmarkIcon = findViewById<View?>(R.id.friday_checkmark_icon)
        saturdayCheckmarkIcon = findViewById<View?>(R.id.saturday_checkmark_icon)
        allEmailsCheckmarkIcon = findViewById<View?>(R.id.all_emails_checkmark_icon)
        stockLevelEmailsCheckmarkIcon = findViewById<View?>(R.id.stock_level_emails_checkmark_icon)
        allPushCheckmarkIcon = findViewById<View?>(R.id.all_push_checkmark_icon)
        stockLevelPushCheckmarkIcon = findViewById<View?>(R.id.stock_level_push_checkmark_icon)
        timeField = findViewById<TextView?>(R.id.time_field)

        // Every tappable view shares this activity as its listener, so onClick must have a branch
        // for each of these ids.
        backButton?.setOnClickListener(this)
        sundayCheckmark?.setOnClickListener(this)
        mondayCheckmark?.setOnClickListener(this)
        tuesdayCheckmark?.setOnClickListener(this)
        wednesdayCheckmark?.setOnClickListener(this)
        thursdayCheckmark?.setOnClickListener(this)
        fridayCheckmark?.setOnClickListener(this)
        saturdayCheckmark?.setOnClickListener(this)
        allEmailsCheckmark?.setOnClickListener(this)
        stockLevelEmailsCheckmark?.setOnClickListener(this)
        allPushCheckmark?.setOnClickListener(this)
        stockLevelPushCheckmark?.setOnClickListener(this)
        timeField?.setOnClickListener(this)

        // The listener is registered before contactPreferences is loaded, but it reads the map
        // only when it fires, which happens after the load below. It stores the new flag, saves,
        // then shows or hides the settings card.
        stockLevelPreferencesSwitch?.setOnCheckedChangeListener{ _, isChecked ->

            val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>

            stockLevelSettings["isActive"] = isChecked

            contactPreferences["stockLevelSettings"] = stockLevelSettings

            updateContactPreferences()

            if (isChecked) {

                stockLevelPreferencesBg?.visibility = View.VISIBLE

            } else {

                stockLevelPreferencesBg?.visibility = View.GONE

            }

        }

        // Get current preference state
        var user = WebUtilities.getCurrentUser()
        // The current user must carry a contactPreferences map. If getCurrentUser returns null or
        // the key is missing, the cast of null to HashMap throws here.
        contactPreferences = user?.get("contactPreferences") as HashMap<String, Any>
        // Paints all checkmarks, the time field and the switch from the loaded map before any tap
        // can happen.
        setCurrentPreferenceState(contactPreferences)

    }

    /**
     * Maps each view id to the key that its handler and handleCheckmarkDisplay expect. Day keys
     * must match the strings stored in the days list, and preference keys must match the
     * contactPreferences keys.
     */
    override fun onClick(v: View) {

        when (v.id) {
            R.id.sunday_checkmark -> handleDayCheckmark("sun")
            R.id.monday_checkmark -> handleDayCheckmark("mon")
            R.id.tuesday_checkmark -> handleDayCheckmark("tue")
            R.id.wednesday_checkmark -> handleDayCheckmark("wed")
            R.id.thursday_checkmark -> handleDayCheckmark("thu")
            R.id.friday_checkmark -> handleDayCheckmark("fri")
            R.id.saturday_checkmark -> handleDayCheckmark("sat")
            R.id.all_emails_checkmark -> handlePreferenceCheckmark("allEmail")
            R.id.stock_level_emails_checkmark -> handlePreferenceCheckmark("stockLevelEmail")
            R.id.all_push_checkmark -> handlePreferenceCheckmark("allPush")
            R.id.stock_level_push_checkmark -> handlePreferenceCheckmark("stockLevelPush")
            R.id.time_field -> handleTimeAction()
            R.id.back_button -> back()
        }

    }

    private fun setCurrentPreferenceState(prefs: HashMap<String, Any>) {
        // Each key must be present with exactly this type; a missing key or a value of another
        // type makes its cast throw.
        var allEmail = prefs["allEmail"] as Boolean
        var stockLevelEmail = prefs["stockLevelEmail"] as Boolean
        var allPush = prefs["allPush"] as Boolean
        var stockLevelPush = prefs["stockLevelPush"] as Boolean
        // The nested settings are read from the contactPreferences field, not from prefs. In both
        // calls shown, prefs is that same field.
        val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
        var stockLevelPrefIsOn = stockLevelSettings["isActive"] as Boolean
        var time = stockLevelSettings["time"] as String
        // From here on, daysOfWeek is the list taken from the settings map, so later toggles work
        // on it.
        daysOfWeek = stockLevelSettings["days"] as ArrayList<String>

        handleCheckmarkDisplay("allEmail", allEmail)
        handleCheckmarkDisplay("stockLevelEmail", stockLevelEmail)
        handleCheckmarkDisplay("allPush", allPush)
        handleCheckmarkDisplay("stockLevelPush", stockLevelPush)

        handleCheckmarkDisplay("sun", daysOfWeek.contains("sun"));
        handleCheckmarkDisplay("mon", daysOfWeek.contains("mon"));
        handleCheckmarkDisplay("tue", daysOfWeek.contains("tue"));
        handleCheckmarkDisplay("wed", daysOfWeek.contains("wed"));
        handleCheckmarkDisplay("thu", daysOfWeek.contains("thu"));
        handleCheckmarkDisplay("fri", daysOfWeek.contains("fri"));
        handleCheckmarkDisplay("sat", daysOfWeek.contains("sat"));
        // Converts the stored 24-hour "H:mm" text into the 12-hour display form.
        formatTimeValue(time)

        // When this changes the switch's state, the listener from onCreate fires, writes the same
        // isActive back and saves the user.
        stockLevelPreferencesSwitch?.isChecked = stockLevelPrefIsOn

        if (stockLevelPrefIsOn) {
            stockLevelPreferencesBg?.visibility = View.VISIBLE
        } else {
            stockLevelPreferencesBg?.visibility = View.GONE
        }

    }

    /**
     * Saves the whole map, not just the changed key, so every handler must finish its edits to
     * contactPreferences before calling this.
     */
    private fun updateContactPreferences() {

        var user = WebUtilities.getCurrentUser()
        // With no current user, both calls are skipped through the safe calls and the change stays
        // only in memory.
        user?.put("contactPreferences", contactPreferences)

        // The user object is passed to the callback class; its behaviour is defined outside this
        // activity.
        user?.saveInBackground(NotificationSettingsActivityUpdateContactPreferencesClosure(user))

    }

    // Turning an "all" option off also turns its stock level option off;
    // turning a stock level option on also turns its "all" option on.
    private fun handlePreferenceCheckmark(id: String) {
        when (id) {
            "allEmail" -> {
                // The next state is the opposite of what is displayed, so the icon and the map
                // must be kept in step by always redrawing through handleCheckmarkDisplay.
                if (allEmailsCheckmarkIcon?.visibility == View.VISIBLE) {
                    contactPreferences[id] = false
                } else {
                    contactPreferences[id] = true
                }
                handleCheckmarkDisplay(id, contactPreferences[id] as Boolean)
                // Example: allEmail and stockLevelEmail both on, tap allEmail; allEmail becomes
                // false, and this branch then clears stockLevelEmail and its checkmark.
                if (!(contactPreferences[id] as Boolean)) {
                    contactPreferences["stockLevelEmail"] = false
                    handleCheckmarkDisplay("stockLevelEmail", false)
                }
            }
            "stockLevelEmail" -> {
                if (stockLevelEmailsCheckmarkIcon?.visibility == View.VISIBLE) {
                    contactPreferences[id] = false
                } else {
                    contactPreferences[id] = true
                }
                handleCheckmarkDisplay(id, contactPreferences[id] as Boolean)
                // Example: allEmail off, tap stockLevelEmail; it becomes true, and this branch
                // also turns allEmail on so that the pair stays consistent.
                if (contactPreferences[id] as Boolean) {
                    contactPreferences["allEmail"] = true
                    handleCheckmarkDisplay("allEmail", true)
                }
            }
            "allPush" -> {
                if (allPushCheckmarkIcon?.visibility == View.VISIBLE) {
                    contactPreferences[id] = false
                } else {
                    contactPreferences[id] = true
                }
                handleCheckmarkDisplay(id, contactPreferences[id] as Boolean)
                if (!(contactPreferences[id] as Boolean)) {
                    contactPreferences["stockLevelPush"] = false
                    handleCheckmarkDisplay("stockLevelPush", false)
                }
            }
            "stockLevelPush" -> {
                if (stockLevelPushCheckmarkIcon?.visibility == View.VISIBLE) {
                    contactPreferences[id] = false
                } else {
                    contactPreferences[id] = true
                }
                handleCheckmarkDisplay(id, contactPreferences[id] as Boolean)
                if (contactPreferences[id] as Boolean) {
                    contactPreferences["allPush"] = true
                    handleCheckmarkDisplay("allPush", true)
                }
            }
        }

        // One save per tap covers both the tapped key and any linked key changed above.
        updateContactPreferences()

    }

    /**
     * Toggles one day in or out of daysOfWeek, stores the list in stockLevelSettings, saves, then
     * redraws that day.
     */
    private fun handleDayCheckmark(id: String) {

        // Example: days ["mon", "wed"], tap "wed" gives ["mon"]; tap "sun" gives ["mon", "sun"].
        // New days go to the end, so the list keeps tap order rather than week order. The contains
        // check stops a tap from adding a duplicate.
        if (daysOfWeek.contains(id)) {

            daysOfWeek.remove(id)

        } else {

            daysOfWeek.add(id)

        }

        val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
        // Putting the list and the nested map back keeps the saved map in step even if the nested
        // map was read as a separate object.
        stockLevelSettings["days"] = daysOfWeek
        contactPreferences["stockLevelSettings"] = stockLevelSettings

        updateContactPreferences()
        // The redraw reads membership after the toggle, so the checkmark always matches the list
        // that was just saved.
        handleCheckmarkDisplay(id, daysOfWeek.contains(id))

    }

    /**
     * Draws one checkmark. When checked, it gets a blue rounded background and a visible icon;
     * when unchecked, it gets an outline background and the icon becomes GONE. An id with no
     * branch changes nothing.
     */
    private fun handleCheckmarkDisplay(id: String, checked: Boolean) {

        when (id) {
            "sun" -> {

                if (checked) {

                    // The drawables are loaded with a null theme, so they come straight from
                    // resources for each redraw.
                    sundayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    sundayCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    sundayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    sundayCheckmarkIcon?.visibility = View.GONE

                }

            }
            "mon" -> {

                if (checked) {

                    mondayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    mondayCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    mondayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    mondayCheckmarkIcon?.visibility = View.GONE

                }

            }
            "tue" -> {

                if (checked) {

                    tuesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    tuesdayCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    tuesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    tuesdayCheckmarkIcon?.visibility = View.GONE

                }

            }
            "wed" -> {

                if (checked) {

                    wednesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    wednesdayCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    wednesdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    wednesdayCheckmarkIcon?.visibility = View.GONE

                }

            }
            "thu" -> {

                if (checked) {

                    thursdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    thursdayCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    thursdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    thursdayCheckmarkIcon?.visibility = View.GONE

                }

            }
            "fri" -> {

                if (checked) {

                    fridayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    fridayCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    fridayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    fridayCheckmarkIcon?.visibility = View.GONE

                }

            }
            "sat" -> {

                if (checked) {

                    saturdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    saturdayCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    saturdayCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    saturdayCheckmarkIcon?.visibility = View.GONE

                }

            }
            "allEmail" -> {

                if (checked) {

                    allEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    allEmailsCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    allEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    allEmailsCheckmarkIcon?.visibility = View.GONE

                }

            }
            "stockLevelEmail" -> {

                if (checked) {

                    stockLevelEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    stockLevelEmailsCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    stockLevelEmailsCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    stockLevelEmailsCheckmarkIcon?.visibility = View.GONE

                }

            }
            "allPush" -> {

                if (checked) {

                    allPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    allPushCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    allPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    allPushCheckmarkIcon?.visibility = View.GONE

                }

            }
            "stockLevelPush" -> {

                if (checked) {

                    stockLevelPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.blue_rounded_rectangle, null)
                    stockLevelPushCheckmarkIcon?.visibility = View.VISIBLE

                } else {

                    stockLevelPushCheckmark?.background = ResourcesCompat.getDrawable(resources, R.drawable.checkmark_outline_rectangle, null)
                    stockLevelPushCheckmarkIcon?.visibility = View.GONE

                }

            }
        }

    }

    /**
     * Opens a 12-hour time picker starting at the stored time. Choosing a time updates the field,
     * stores it as zero-padded "HH:mm" in stockLevelSettings and saves.
     */
    private fun handleTimeAction() {

        // The picker's view argument is unused; only hour (0 to 23) and minute (0 to 59) are read.
        val timeSetListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->

            var hourText = if (hour >= 10) { "$hour" } else { "0$hour" }
            // Pads single digits: hour 9 and minute 5 become "09" and "05", so the stored time is
            // "09:05". Hour 14 and minute 30 give "14:30".
            var minuteText = if (minute >= 10) { "$minute" } else { "0$minute" }

            // The display is updated before the map is saved, from the same padded text.
            formatTimeValue("$hourText:$minuteText")

            val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
            stockLevelSettings["time"] = "$hourText:$minuteText"
            contactPreferences["stockLevelSettings"] = stockLevelSettings
            updateContactPreferences()

        }

        val stockLevelSettings = contactPreferences["stockLevelSettings"] as HashMap<String, Any>
        val time = stockLevelSettings["time"] as String

        // The stored time must be "hours:minutes" with integer parts. For "7:05", first gives 7
        // and last gives 5; any part that is not an integer makes toInt throw.
        val hour = time.split(":").first().toInt()
        val minute = time.split(":").last().toInt()

        // false selects the AM/PM picker, which matches the 12-hour text shown in timeField.
        TimePickerDialog(this, timeSetListener, hour, minute, false).show()

    }

    /**
     * Converts a 24-hour time string to the displayed 12-hour form.
     */
    private fun formatTimeValue(timeValue: String) {

        // "H:mm" parses both "9:05" and "09:05", so times stored with or without padding are
        // accepted. Locale.US fixes the digits and the AM/PM text.
        val initialFormat = SimpleDateFormat("H:mm", Locale.US)

        val date = initialFormat.parse(timeValue)

        val endFormat = SimpleDateFormat("h:mm a", Locale.US)

        // Example: "14:30" becomes "2:30 PM" and "00:15" becomes "12:15 AM". If the text cannot be
        // parsed, parse throws before this line is reached.
        var formattedDateString = endFormat.format(date!!)

        timeField?.text = formattedDateString

    }

    /**
     * Runs the base back behaviour, then sets a slide-in-from-left, slide-out-to-right transition
     * for it.
     */
    override fun back() {

        super.back()

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

    }

    /**
     * Applies named theme colors to the backgrounds, cards, labels and back button, then redraws
     * the preference state.
     */
    override fun setupColorsForView() {

        super.setupColorsForView()

        // window.statusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.statusBarColor = getColorWithName(this, "TableBackground")

        }

        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        navigationBar?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        emailPreferencesBg?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        // mutate() gives this card its own drawable state, so the color filter does not spread to
        // other views that share the same drawable.
        val emailPreferencesBackground = emailPreferencesBg?.background?.mutate()
        setColorFilter(emailPreferencesBackground, getColorWithName(this, "FieldBackground"), null)
        pushPreferencesBg?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        val pushPreferencesBackground = pushPreferencesBg?.background?.mutate()
        setColorFilter(pushPreferencesBackground, getColorWithName(this, "FieldBackground"), null)
        stockLevelPreferencesBg?.setCardBackgroundColor(getColorWithName(this, "FieldBackground"))
        val stockLevelPreferencesBackground = stockLevelPreferencesBg?.background?.mutate()
        setColorFilter(stockLevelPreferencesBackground, getColorWithName(this, "FieldBackground"), null)
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emailPreferencesLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emailPreferencesSublabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        allEmailsLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        stockLevelEmailsLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        pushPreferencesLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        pushPreferencesSublabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        allPushLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        stockLevelPushLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        stockLevelPreferencesLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        stockLevelPreferencesSublabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        timeFieldLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        daysOfWeekLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        sundayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        mondayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        tuesdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        wednesdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        thursdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        fridayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        saturdayLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        timeField?.setTextColor(getColorWithName(this, "PrimaryText"))

        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        val backButtonBackground = backButtonContainer?.background?.mutate()
        setColorFilter(backButtonBackground, getColorWithName(this, "White"), null)
        // The back icon's background is tinted DarkGrey, while its container card is tinted White.
        val backIconBackground = backIcon?.background?.mutate()
        setColorFilter(backIconBackground, getColorWithName(this, "DarkGrey"), null)

        // Redraws the checkmarks, switch and time from contactPreferences after the colors are
        // applied.
        setCurrentPreferenceState(contactPreferences)

    }

}
