/*
 * Signs in through TestApp.signIn, opens the account screen from ScanFragment's profile button,
 * taps the Sign Out row and confirms the dialog. It then checks that the app goes back through
 * RouterActivity to LoginActivity with the Parse user, AppDelegate's role and configuration, and
 * StubServer's sessions all cleared.
 */
package com.pelvirix.pelvirix

import android.app.AlertDialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.entry.RouterActivity
import com.pelvirix.pelvirix.components.main.ScanFragment
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Job 9: signing out from the account screen. */
@RunWith(RobolectricTestRunner::class)
class SignOutTest {

    companion object {
        @BeforeClass @JvmStatic fun server() = TestApp.startServer()
    }

    @Test
    fun signOutClearsTheUserAndReturnsToLogin() {
        val main = TestApp.signIn()
        // single() fails unless exactly one ScanFragment is attached, and requireView needs that
        // fragment to have created its view.
        val scan = main.supportFragmentManager.fragments.filterIsInstance<ScanFragment>().single().requireView()
        scan.findViewById<View>(R.id.profile_button).performClick()
        val account = TestApp.next(AccountActivity::class.java)
        val rows = account.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 7 is only laid out, and so only has a view holder, after the list scrolls to it.
        rows.scrollToPosition(7)
        TestApp.waitFor("the Sign Out row") { rows.findViewHolderForAdapterPosition(7) != null }
        rows.findViewHolderForAdapterPosition(7)!!.itemView.findViewById<View>(R.id.bg_view).performClick()
        // Confirms the latest dialog, which the row tap is expected to have shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.next(RouterActivity::class.java)
        TestApp.next(LoginActivity::class.java)
        assertNull(ParseUser.getCurrentUser())
        assertTrue(AppDelegate.instance.isAnonymous())
        assertNull(AppDelegate.instance.getConfiguration())
        // An empty session list shows that the session was ended on the server too, not only on
        // the device.
        assertTrue(StubServer.data.sessions.isEmpty())
    }
}
