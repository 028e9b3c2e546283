/*
 * Exercises sign-in through the app's own screens under Robolectric, with StubServer started for
 * the class by TestApp.startServer, which also reloads its seed data. Each test taps views by id
 * and uses TestApp.next to take the activity the app started from Robolectric's queue of started
 * intents and bring it up. TestApp.waitFor runs the main looper until the background HTTP answers
 * have been handled. The ClassLink tests go through the classlink helper, which fetches
 * StubServer's ClassLink page over real HTTP, stops at its redirect, and hands the callback URL to
 * the WebView client by hand, because Robolectric's WebView loads no pages.
 */
package com.pelvirix.pelvirix

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseUser
import com.pelvirix.pelvirix.components.entry.CreateAccountActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.entry.SSOLoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.utilities.WebUtilitiesLoginStandardUserClosure
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 3, 4 and 5: email sign-in, the impersonation link and ClassLink sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    companion object {
        /**
         * This runs once before all of this class's tests, not before each one, so server changes
         * a test makes, such as an activated subscription, stay in place for the tests that run
         * after it.
         */
        @BeforeClass @JvmStatic fun server() = TestApp.startServer()
    }

    @Test
    fun emailSignInChecksInputThenSignsIn() {
        // All the attempts below reuse this one LoginActivity and its fields.
        val login = TestApp.login()
        val button = login.findViewById<View>(R.id.sign_in_button)
        fun enter(email: String, password: String) {
            login.findViewById<EditText>(R.id.email_field).setText(email)
            login.findViewById<EditText>(R.id.password_field).setText(password)
            button.performClick()
        }
        fun attempt(email: String, password: String): String {
            enter(email, password)
            // The wait ends when the button is enabled again; waitFor idles the looper once before
            // it checks, so an error set at once on the tap is already on the label.
            TestApp.waitFor("the answer") { button.isEnabled }
            return login.findViewById<TextView>(R.id.error_label).text.toString()
        }
        // The card is hidden by its position, not its visibility: its top is at or below its
        // parent's height.
        assertTrue("the error card waits below the screen", TestApp.errorCardHidden(login))
        // A lone space is expected to count as no email at all.
        assertEquals("Please Enter Your Email", attempt(" ", "Password1"))
        TestApp.waitFor("the error card to show") { !TestApp.errorCardHidden(login) }
        login.findViewById<View>(R.id.password_field).requestFocus()  // a tap on a field hides it
        TestApp.waitFor("the error card to hide") { TestApp.errorCardHidden(login) }
        assertEquals("Please Enter Your Password", attempt("teacher@pelvirix.test", ""))
        // A malformed address gets the same message as a missing one.
        assertEquals("Please Enter Your Email", attempt("teacher<x>@pelvirix.test", "Password1"))
        assertEquals("Invalid Email Or Password", attempt("teacher@pelvirix.test", "Wrong1"))
        // A refused sign-in is expected to empty the password field.
        assertEquals("", login.findViewById<EditText>(R.id.password_field).text.toString())
        // The server's session can't be taken up (it expired meanwhile): not signed in
        var signedIn: Boolean? = null
        // The callback is called directly with an answer map that holds only a session token, plus
        // a null error, as if the sign-in request had succeeded.
        WebUtilitiesLoginStandardUserClosure(false, login) { signedIn = it }(mapOf("sessionToken" to "r:expired"), null)
        // signedIn stays null until the callback runs, so the wait ends on its first answer,
        // whether true or false.
        TestApp.waitFor("the answer") { signedIn != null }
        assertEquals(false, signedIn)
        // A user without an active subscription gets no role
        assertEquals("We're Having Trouble Signing You In", attempt("lapsed@pelvirix.test", "Password1"))
        TestApp.waitFor("the lapsed user to be signed out") { ParseUser.getCurrentUser() == null }
        StubServer.setSubscriptionActive("teacher@pelvirix.test")
        // The capitals check that the email is matched without regard to case.
        enter("Teacher@Pelvirix.test", "Password1")
        TestApp.next(MainTabActivity::class.java)
        assertEquals(false, AppDelegate.instance.isAnonymous())
        assertEquals("standard", AppDelegate.instance.userRole)
    }

    @Test
    fun impersonationLinkSignsInAsThatUser() {
        StubServer.setSubscriptionActive("teacher@pelvirix.test")
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("pelvirix://internal?imptoken=IMP-TEACHER-0001"))
        // TestApp.start reads the class from the intent's component, so the activity that the
        // manifest registers for this link is looked up and named explicitly.
        link.setClassName(app, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        TestApp.start(link)
        // Each next call drains the started intents up to its match and drops the ones before it,
        // so the order here is the order the app must follow.
        TestApp.next(LoginActivity::class.java)
        TestApp.next(MainTabActivity::class.java)
        assertEquals("teacher@pelvirix.test", ParseUser.getCurrentUser()?.getString("username"))
    }

    /** Taps "Sign In With ClassLink", picks [account] on the stand-in's ClassLink page, and lets it
     *  redirect back; [state] replaces the returned state when given. */
    private fun classlink(login: LoginActivity, account: String, state: String? = null) {
        login.findViewById<View>(R.id.classlink_button).performClick()
        val sso = TestApp.next(SSOLoginActivity::class.java)
        val webView = sso.findViewById<WebView>(R.id.web_view)
        // lastLoadedUrl is the page the SSO screen asked its WebView to load; appending with &
        // assumes that it already has a query.
        val connection = URL(shadowOf(webView).lastLoadedUrl + "&user=$account").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, which is the app's callback URL, can
        // be read.
        connection.instanceFollowRedirects = false
        var callback = connection.getHeaderField("Location")
        // The state value is replaced up to the next &, so "state=abc&x=1" becomes
        // "state=forged&x=1".
        if (state != null) callback = callback.replace(Regex("state=[^&]*"), "state=$state")
        shadowOf(webView).webViewClient.onPageFinished(webView, callback)
        // Robolectric does not pass a finished activity's result back by itself, so the SSO
        // screen's code and intent are delivered to LoginActivity here.
        shadowOf(login).receiveResult(sso.intent, shadowOf(sso).resultCode, shadowOf(sso).resultIntent)
    }

    @Test
    fun classlinkSignsInAnActivatedUser() {
        StubServer.setSubscriptionActive("cl.teacher@pelvirix.test")
        classlink(TestApp.login(), "cl-1001")
        TestApp.next(MainTabActivity::class.java)
        assertEquals("cl.teacher@pelvirix.test", ParseUser.getCurrentUser()?.getString("email"))
    }

    @Test
    fun classlinkRejectsForeignStateAndSendsNewUsersToSignUp() {
        val login = TestApp.login()
        val label = login.findViewById<TextView>(R.id.error_label)
        // The user follows a link on the ClassLink page, then closes it before it has loaded
        login.findViewById<View>(R.id.classlink_button).performClick()
        val closed = TestApp.next(SSOLoginActivity::class.java)
        val page = closed.findViewById<WebView>(R.id.web_view)
        // This acts as though the user followed a link on the page before the screen closes.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, shadowOf(page).lastLoadedUrl)
        TestApp.assertProgressStopsOnClose(closed)
        // Here the returned state does not match the state the app sent.
        classlink(login, "cl-1001", state = "forged")
        assertEquals("We're Having Trouble Signing You In", label.text.toString())
        // This account is expected to have no app user, so the app sends the person to sign up.
        classlink(login, "cl-1002")
        val signUp = TestApp.next(CreateAccountActivity::class.java)
        assertEquals("&entry=classlink", signUp.intent.getStringExtra("query_string"))
        assertEquals("Please Create A ClassLink Account", label.text.toString())
        TestApp.waitFor("sign-out after reset onboarding") { ParseUser.getCurrentUser() == null }
    }
}
