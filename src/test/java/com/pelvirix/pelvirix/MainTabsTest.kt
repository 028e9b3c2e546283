/*
 * Checks the home screen's two tabs, ScanFragment and SearchFragment, and the buttons laid over
 * them, each test starting the app through TestApp against the stub server. A test signs in or
 * starts a demo, clicks views, then reads which fragment is visible through shown. configure edits
 * the organization's configuration on the server, so the edit shows only on a later
 * TestApp.launch, never on a screen already open. Intents the app starts are taken from the
 * Robolectric application one at a time through TestApp.startedIntent and TestApp.next.
 */
package com.pelvirix.pelvirix

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.general.NotificationPromptActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.ScanFragment
import com.pelvirix.pelvirix.components.main.SearchFragment
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The home screen's tabs, the notification prompt, and the profile, cart and back buttons over the tabs. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {

    /**
     * Runs before every test, so each sign-in, demo start and configure call below reaches the
     * stub server.
     */
    @Before fun server() = TestApp.startServer()

    /**
     * Idles the main looper first so fragment transactions queued by a tab click are applied;
     * single fails the test when no fragment or more than one is visible, which checks that the
     * tabs hide each other.
     */
    private fun shown(main: MainTabActivity): Fragment {
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.single { !it.isHidden }
    }

    /** Changes the organization's configuration on the server, as an admin would. */
    @Suppress("UNCHECKED_CAST")
    private fun configure(section: String, key: String, value: Any) {
        (StubServer.data.configuration("cfg_main")!![section] as MutableMap<String, Any?>)[key] = value
    }

    @Test
    fun tabsFollowTheConfigurationAndTheButtonsAndThePromptOpensOnce() {
        val main = TestApp.signIn()
        assertTrue(shown(main) is ScanFragment)
        main.findViewById<View>(R.id.search_button).performClick()
        assertTrue(shown(main) is SearchFragment)
        main.findViewById<View>(R.id.scan_button).performClick()
        assertTrue(shown(main) is ScanFragment)
        // Recreated (say, on rotation): the restored tabs, and only those
        val recreated = TestApp.controller(main).recreate().get() as MainTabActivity
        assertTrue(shown(recreated) is ScanFragment)
        // Two fragments means only the restored scan and library tabs; a third would mean the
        // recreated screen added fresh tabs on top of the restored ones.
        assertEquals(2, recreated.supportFragmentManager.fragments.size)

        // The notification prompt opens until it has been asked; accept and close both dismiss it
        val promptIntent = TestApp.startedIntent(NotificationPromptActivity::class.java)
        // The same intent is started twice so that each of the prompt's buttons is pressed on a
        // fresh prompt screen.
        val prompt = TestApp.start(promptIntent)
        prompt.findViewById<View>(R.id.accept_button).performClick()
        assertTrue(prompt.isFinishing)
        val again = TestApp.start(promptIntent)
        again.findViewById<View>(R.id.close_button).performClick()
        assertTrue(again.isFinishing)

        // Next start: the library first, as configured, and no prompt
        configure("general", "mobile", mapOf("initial_view" to "library"))
        TestApp.launch()
        val next = TestApp.next(MainTabActivity::class.java)
        assertTrue(shown(next) is SearchFragment)
        // Three seconds of idling leaves time for the prompt to be launched if it were going to
        // be; no started activity afterwards shows that it was not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun profileAndCartButtonsOpenTheirScreensBelowTheStatusBar() {
        val main = TestApp.signIn()
        // Both tabs' views exist right after sign-in, although only the scan tab is visible;
        // requireView would throw if one were missing.
        val scan = main.supportFragmentManager.fragments.filterIsInstance<ScanFragment>().single().requireView()
        val library = main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single().requireView()
        assertEquals(View.GONE, scan.findViewById<View>(R.id.back_button_container).visibility)
        for (tab in listOf(scan, library)) {
            assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.profile_button_container).visibility)
            assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.cart_button_container).visibility)
            tab.findViewById<View>(R.id.profile_button).performClick()
            TestApp.startedIntent(AccountActivity::class.java)
            tab.findViewById<View>(R.id.cart_button).performClick()
            TestApp.startedIntent(CartActivity::class.java)
        }

        // The status bar's inset moves the buttons below it
        val insets = WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, 60, 0, 0)).build()
        // A 60 px top inset: the scan tab's three button containers get it plus a 20 dp margin
        // converted by getPx, while the library's navigation bar takes it as padding alone.
        ViewCompat.dispatchApplyWindowInsets(main.window.decorView, insets)
        for (id in listOf(R.id.profile_button_container, R.id.cart_button_container, R.id.back_button_container)) {
            assertEquals(60 + getPx(20), (scan.findViewById<View>(id).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        }
        assertEquals(60, library.findViewById<View>(R.id.navigation_bar).paddingTop)

        // Without the purchase option, no cart button
        configure("features", "show_purchase_option", false)
        TestApp.launch()
        val next = TestApp.next(MainTabActivity::class.java)
        assertEquals(View.GONE, next.findViewById<View>(R.id.cart_button_container).visibility)
    }

    @Test
    fun backButtonOffersToEndTheDemo() {
        val main = TestApp.startDemo()
        val scan = main.supportFragmentManager.fragments.filterIsInstance<ScanFragment>().single().requireView()
        assertEquals(View.GONE, scan.findViewById<View>(R.id.profile_button_container).visibility)
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.back_button_container).visibility)

        // The negative button keeps the demo running and the screen open; the positive one
        // finishes it, clears the demo parameters and ends the server's demo session.
        scan.findViewById<View>(R.id.back_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        scan.findViewById<View>(R.id.back_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
        assertNull(AppDelegate.instance.getDemoParameters())
        // The server's session ends without blocking the click, so the test polls until the stub
        // server has no demo sessions left.
        TestApp.waitFor("the demo to end on the server") { StubServer.data.demoSessions.isEmpty() }
    }
}
