package com.pelvirix.pelvirix

import android.view.View
import com.parse.ParseUser
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: the app's start (platform preferences, installation) and RouterActivity's routing. */
@RunWith(RobolectricTestRunner::class)
class RouterTest {

    companion object {
        /**
         * Runs once for the whole class, so the platform flag set here holds in every test below.
         */
        @BeforeClass @JvmStatic fun server() {
            TestApp.startServer()
            // This platform offers sign-up but no demo
            StubServer.data.platform["schema_login_option_2"] = false
        }
    }

    @Test
    fun platformPreferencesShowSignUpAndHideDemo() {
        // The flags are app-wide: let this start's answer land before the sign-in screen reads them
        TestApp.waitFor("platform preferences") { !AppDelegate.displayPlatformSchemaOption2 }
        TestApp.launch()
        val login = TestApp.next(LoginActivity::class.java)
        TestApp.waitFor("sign-up button") { login.findViewById<View>(R.id.sign_up_button).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.demo_button).visibility)
    }

    @Test
    fun signedInUserIsRoutedHomeAfterRestart() {
        TestApp.signIn()
        // Meanwhile the teacher moves school, and the server forgets whose device this is
        StubServer.data.user("u_teacher")!!["organizationId"] = "org_jefferson"
        StubServer.data.installations.forEach { it.remove("userId") }
        // The app starts again over the same storage
        AppDelegate.instance.onCreate()
        TestApp.launch()
        TestApp.next(MainTabActivity::class.java)
        // The organization comes from the server again on restart, not from what was stored at
        // sign-in.
        assertEquals("Jefferson Middle", AppDelegate.instance.getUserOrganizations()["organization"]?.get("name"))
        assertEquals("standard", AppDelegate.instance.userRole)
        TestApp.waitFor("installation for the user") { StubServer.installations.any { it["userId"] == "u_teacher" } }
    }

    @Test
    fun revokedSessionIsSignedOutToLogin() {
        TestApp.signIn()
        // With no sessions left on the server, the stored session is no longer accepted.
        StubServer.data.sessions.clear()
        AppDelegate.instance.onCreate()
        TestApp.launch()
        TestApp.next(LoginActivity::class.java)
        // Routing to login also clears the locally stored user.
        assertNull(ParseUser.getCurrentUser())
    }
}
