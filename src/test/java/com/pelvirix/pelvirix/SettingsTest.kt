package com.pelvirix.pelvirix

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.pelvirix.pelvirix.TestApp.row
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.SearchFragment
import com.pelvirix.pelvirix.components.settings.DarkModeSettingsActivity
import com.pelvirix.pelvirix.components.settings.NotificationSettingsActivity
import com.pelvirix.pelvirix.components.settings.SettingsActivity
import com.pelvirix.pelvirix.utilities.WebUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Settings, dark mode and notification settings, reached from the account screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsTest {

    /**
     * Runs before every test, so each test starts with the stub server started and its data in
     * place.
     */
    @Before fun server() = TestApp.startServer()

    /** AppCompat keeps every activity's delegate in a static set, which outlives each test here: a night mode
     *  change would recreate the screens of the tests before this one too. */
    @Before fun forgetEarlierScreens() =
        ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()

    private fun click(activity: Activity, position: Int) = row(activity, position).findViewById<View>(R.id.bg_view).performClick()
    /**
     * Only a plain ColorDrawable background is read; the cast fails on any other drawable.
     */
    private fun background(activity: Activity) = (activity.findViewById<View>(R.id.bg_view).background as ColorDrawable).color
    private fun resumed() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).toSet()

    /** Picks a dark-mode option on the last of the [open] screens; waits until every open screen (as it is now:
     *  the system may have recreated it) shows [colour]. Returns them. */
    private fun pick(open: List<Activity>, position: Int, colour: Int): List<Activity> {
        TestApp.waitFor("library loaded", done = ::librariesLoaded)
        // The resumed screens before the pick; any screen resumed after it is a recreated one.
        val before = resumed()
        click(open.last(), position)
        var now = open
        TestApp.waitFor("screens recoloured") {
            val fresh = resumed() - before
            // Matched by class, assuming one open screen of each kind; a screen that wasn't
            // recreated is kept as it is.
            now = open.map { old -> fresh.firstOrNull { it.javaClass == old.javaClass } ?: old }
            // A destroyed screen can't count, and the libraries must be loaded again before the
            // next pick.
            now.all { !it.isDestroyed && background(it) == colour } && librariesLoaded()
        }
        return now
    }
    /** Each recreated home screen fetches its library again; a fetch that lands after the next change has torn
     *  its screen down would fail, so each change waits for them. */
    private fun librariesLoaded() = Stage.values().filter { it != Stage.DESTROYED }
        .flatMap { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(it) }.filterIsInstance<MainTabActivity>()
        .flatMap { it.supportFragmentManager.fragments.filterIsInstance<SearchFragment>() }
        .all { (it.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0) > 1 &&
               !ReflectionHelpers.getField<Boolean>(it, "isFetching") }
    /**
     * Rows 0 to 2 are Automatic, Light and Dark, the positions the picks below use.
     */
    private fun checks(darkMode: Activity) = (0..2).map { row(darkMode, it).findViewById<View>(R.id.check_icon).visibility == View.VISIBLE }
    /**
     * The stored choice and AppCompat's default night mode have to agree.
     */
    private fun setting() = AppDelegate.instance.darkModeSetting() to AppCompatDelegate.getDefaultNightMode()

    @Test
    fun settingsRowsAndDarkModeChoiceRecolourTheOpenScreens() {
        val account = TestApp.openAccount()
        // Row 4 of the account screen opens Settings.
        click(account, 4)
        val settings = TestApp.next(SettingsActivity::class.java)
        assertEquals(listOf("Settings", "Notification Options", "Dark Mode", "Automatic", "PelviRix 1.0"), TestApp.texts(settings))
        val darkModeRow = row(settings, 1)  // its label at the left, its detail at the right
        // The label has been laid out with a width, and the detail starts in the row's right half.
        assertTrue(darkModeRow.findViewById<View>(R.id.primary_label).width > 0 && darkModeRow.findViewById<View>(R.id.detail_label).left > darkModeRow.width / 2)
        click(settings, 1)
        val darkMode = TestApp.next(DarkModeSettingsActivity::class.java)
        assertEquals(listOf(true, false, false), checks(darkMode))
        val black = settings.getColor(R.color.black)
        val light = settings.getColor(R.color.tableGrey)

        // The returned screens keep the order given: dark[1] is settings and dark[2] is the dark
        // mode screen.
        val dark = pick(listOf(account, settings, darkMode), 2, black)
        assertEquals("dark" to AppCompatDelegate.MODE_NIGHT_YES, setting())
        assertEquals("Always Dark", row(dark[1], 1).findViewById<TextView>(R.id.detail_label).text)
        assertEquals(listOf(false, false, true), checks(dark[2]))
        val lightAgain = pick(dark, 1, light)
        assertEquals("light" to AppCompatDelegate.MODE_NIGHT_NO, setting())
        // Automatic follows the system, which is light here, so the light colour is expected
        // again.
        pick(lightAgain, 0, light)
        assertEquals("automatic" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, setting())
    }

    @Test
    fun notificationSettingsShowLinkAndSaveThePreferences() {
        click(TestApp.openAccount(), 4)
        click(TestApp.next(SettingsActivity::class.java), 0)
        val screen = TestApp.next(NotificationSettingsActivity::class.java)
        val icons = listOf(R.id.all_emails_checkmark_icon, R.id.stock_level_emails_checkmark_icon, R.id.all_push_checkmark_icon,
                           R.id.stock_level_push_checkmark_icon, R.id.sunday_checkmark_icon, R.id.monday_checkmark_icon,
                           R.id.tuesday_checkmark_icon, R.id.wednesday_checkmark_icon, R.id.thursday_checkmark_icon,
                           R.id.friday_checkmark_icon, R.id.saturday_checkmark_icon)
        // One digit per icon, 1 when shown, in the order of the icons list.
        val shown = { icons.map { if (screen.findViewById<View>(it).visibility == View.VISIBLE) 1 else 0 }.joinToString("") }
        val tap = { id: Int -> screen.findViewById<View>(id).performClick() }
        val stockLevel = screen.findViewById<SwitchCompat>(R.id.stock_level_preferences_checkmark)
        val time = screen.findViewById<TextView>(R.id.time_field)
        // email all/stock, push all/stock, then Sunday..Saturday
        assertEquals("1110" + "0101010", shown())
        assertEquals(true to "8:00 AM", stockLevel.isChecked to time.text.toString())

        tap(R.id.all_emails_checkmark)          // all emails off: stock level emails off too
        assertEquals("0010" + "0101010", shown())
        tap(R.id.all_push_checkmark)            // all notifications off
        tap(R.id.stock_level_push_checkmark)    // stock level alerts on: all notifications on too
        assertEquals("0011" + "0101010", shown())
        tap(R.id.stock_level_emails_checkmark)  // and the same for emails
        // The first tap turned stock level emails on and all emails with them; this one turns
        // stock level emails off and leaves all emails on.
        tap(R.id.stock_level_emails_checkmark)
        assertEquals("1011" + "0101010", shown())
        tap(R.id.sunday_checkmark)
        tap(R.id.monday_checkmark)
        // Sunday added, Monday removed: Wednesday and Friday stay on.
        assertEquals("1011" + "1001010", shown())
        tap(R.id.time_field)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(17, 5)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // 17:05 shows as 5:05 PM on screen and is saved as "17:05".
        assertEquals("5:05 PM", time.text.toString())
        stockLevel.performClick()
        // Turning the switch off hides the stock level section and saves isActive as false.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.stock_level_preferences_bg).visibility)

        // Each change was saved through the Parse client, and the user fetched back from the server
        val user = WebUtilities.getCurrentUser()!!
        val edited = user["contactPreferences"]
        val expected = mapOf("allEmail" to true, "stockLevelEmail" to false, "allPush" to true, "stockLevelPush" to true,
            "stockLevelSettings" to mapOf("isActive" to false, "time" to "17:05", "days" to listOf("wed", "fri", "sun")))
        // A different object than the one read before, equal to what was saved: the user was
        // fetched back, not just edited in place; Sunday comes after Wednesday and Friday, and
        // Monday is gone.
        TestApp.waitFor("fetched back") { user["contactPreferences"] !== edited && user["contactPreferences"] == expected }
    }
}
