/*
 * Tests the demo entry screen against a stub server started once for the whole class, so each test
 * sees any demo sessions the other left behind. A valid code starts an anonymous session with the
 * demo's configuration and its own assets, and End Demo on the Scan tab closes the main tabs,
 * clears the demo parameters and the configuration, and ends the session on the server. A blank
 * code shows an inline error, and an unknown code leads to a dialog that offers a guest demo
 * instead.
 */
package com.pelvirix.pelvirix

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.entry.DemoActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.ScanFragment
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 8: starting a demo (with a code, or as a guest) and ending it from the Scan tab. */
@RunWith(RobolectricTestRunner::class)
class DemoTest {

    companion object {
        @BeforeClass @JvmStatic fun server() = TestApp.startServer()
    }

    private fun start(demo: DemoActivity, code: String) {
        demo.findViewById<EditText>(R.id.code_field).setText(code)
        demo.findViewById<View>(R.id.start_demo_button).performClick()
    }

    @Test
    fun demoCodeRunsTheDemoUntilEndDemo() {
        val demo = TestApp.demoScreen()
        start(demo, "DEMO123")
        val main = TestApp.next(MainTabActivity::class.java)
        // The identifier is kept now because the demo parameters are cleared when the demo ends,
        // and the last wait looks it up among the server's sessions.
        val demoId = AppDelegate.instance.getDemoParameters()!!["identifier"]
        assertTrue(AppDelegate.instance.isAnonymous())
        // The demo configuration opens the app on the Scan tab.
        assertEquals("scan", AppDelegate.instance.getConfiguration()!!["general"]!!["mobile"].let { (it as Map<*, *>)["initial_view"] })
        // A scan in the demo finds the demo's own asset
        val scan = main.supportFragmentManager.fragments.filterIsInstance<ScanFragment>().single().requireView()
        scan.findViewById<EditText>(R.id.asset_id_field).setText("DEMO-BK-1")
        scan.findViewById<View>(R.id.submit_button).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var opened: Intent? = null
        TestApp.waitFor("the asset screen") {
            // Each poll drains the recorded started intents until one targets AssetActivity;
            // generateSequence stops when nextStartedActivity returns null, and intents for other
            // screens are dropped.
            generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == AssetActivity::class.java.name }
                ?.let { opened = it }
            opened != null
        }
        // The asset screen gets the found asset as a serializable map under assetData, so its
        // identifier shows which asset was matched.
        assertEquals("DEMO-BK-1", (opened!!.getSerializableExtra("assetData") as Map<*, *>)["identifier"])
        // End Demo
        scan.findViewById<View>(R.id.back_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.waitFor("the main tabs to close") { main.isFinishing }
        // Only the main tabs close; the demo entry screen underneath stays open.
        assertFalse(demo.isFinishing)
        assertNull(AppDelegate.instance.getDemoParameters())
        assertNull(AppDelegate.instance.getConfiguration())
        // The server's session can end after the app has already closed the tabs, so this is
        // waited for separately.
        TestApp.waitFor("the demo to end on the server") { demoId !in StubServer.data.demoSessions }
    }

    @Test
    fun unknownCodeOffersTheGuestDemo() {
        val demo = TestApp.demoScreen()
        assertTrue("the error card waits below the screen", TestApp.errorCardHidden(demo))
        // A blank code is refused by the screen itself, so the label is set at once and only the
        // card's appearance needs a wait.
        start(demo, " ")
        assertEquals("Please Enter Your Demo Code", demo.findViewById<TextView>(R.id.error_label).text.toString())
        TestApp.waitFor("the error card to show") { !TestApp.errorCardHidden(demo) }
        start(demo, "NOPE")
        // NOPE is an unknown code, and the dialog that follows offers the guest demo.
        TestApp.waitFor("the guest dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.next(MainTabActivity::class.java)
        val params = AppDelegate.instance.getDemoParameters()!!
        // The guest demo carries no code, but it still has a session on the server.
        assertNull(params["code"])
        assertTrue(params["identifier"] in StubServer.data.demoSessions)
    }
}
