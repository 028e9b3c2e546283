/*
 * Covers the two other screens the sign-in screen opens: account creation in a WebView page, and
 * the forgot-password form. The sign-up test acts out the page's life by hand. It reports the form
 * loaded, submits the form to StubServer over real HTTP with redirects off, and reports the
 * redirect target loaded. It then passes the closed screen's result back to LoginActivity. The
 * forgot-password test reuses one screen for every attempt and reads the error label once the
 * progress indicator is hidden.
 */
package com.pelvirix.pelvirix

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.pelvirix.pelvirix.components.entry.CreateAccountActivity
import com.pelvirix.pelvirix.components.entry.ForgotPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 6 and 7: creating an account and resetting a forgotten password, from the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    companion object {
        @BeforeClass @JvmStatic fun server() = TestApp.startServer()
    }

    @Test
    fun signUpPageHandsTheNewEmailToLogin() {
        val login = TestApp.login()
        // Closed before its page has loaded
        login.findViewById<View>(R.id.sign_up_button).performClick()
        // The first sign-up screen is closed before its page loads, only to check that its
        // progress timer stops; a second one runs the real flow.
        TestApp.assertProgressStopsOnClose(TestApp.next(CreateAccountActivity::class.java))
        login.findViewById<View>(R.id.sign_up_button).performClick()
        val signUp = TestApp.next(CreateAccountActivity::class.java)
        val webView = signUp.findViewById<WebView>(R.id.web_view)
        // The form page finishes loading first, as on a device
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // The person fills in the stand-in's sign-up form and submits it; the page redirects on completion
        val submit = URL(URL(shadowOf(webView).lastLoadedUrl), "/signup/submit?firstName=Nora&lastName=New" +
            "&email=nora.new%40pelvirix.test&password=Password1")
        val connection = submit.openConnection() as HttpURLConnection
        // Redirects are off, so the Location header that the page sends after the submit can be
        // read.
        connection.instanceFollowRedirects = false
        // A relative Location, such as a bare path, is resolved against the submit URL before it
        // goes to the client.
        val done = URL(submit, connection.getHeaderField("Location")).toString()
        shadowOf(webView).webViewClient.onPageFinished(webView, done)
        TestApp.waitFor("sign-up to close") { signUp.isFinishing }
        // Robolectric does not return the result by itself, so the closed screen's result is
        // passed to LoginActivity here, which is expected to fill in the email field.
        shadowOf(login).receiveResult(signUp.intent, shadowOf(signUp).resultCode, shadowOf(signUp).resultIntent)
        assertEquals("nora.new@pelvirix.test", login.findViewById<EditText>(R.id.email_field).text.toString())
    }

    @Test
    fun forgotPasswordChecksTheEmailThenSendsTheReset() {
        TestApp.login().findViewById<View>(R.id.forgot_button).performClick()
        val forgot = TestApp.next(ForgotPasswordActivity::class.java)
        val indicator = forgot.findViewById<View>(R.id.progress_indicator)
        fun send(email: String): String {
            forgot.findViewById<EditText>(R.id.email_field).setText(email)
            forgot.findViewById<View>(R.id.send_link_button).performClick()
            // Because waitFor idles the looper before it checks, an error that is shown without
            // the indicator ever becoming visible is caught as well.
            TestApp.waitFor("the answer") { indicator.visibility != View.VISIBLE }
            return forgot.findViewById<TextView>(R.id.error_label).text.toString()
        }
        assertTrue("the error card waits below the screen", TestApp.errorCardHidden(forgot))
        assertEquals("Please Enter Your Email", send(""))
        TestApp.waitFor("the error card to show") { !TestApp.errorCardHidden(forgot) }
        // A well-formed address that has no account gets the server's refusal, not the format
        // message.
        assertEquals("We Can't Find An Account With Your Email", send("nobody@pelvirix.test"))
        assertEquals("Please Enter Your Email", send("not-an-email"))
        assertEquals("Success! Check Your Email.", send("teacher@pelvirix.test"))
        // Success is expected to close the screen and go back to sign-in.
        TestApp.waitFor("back to sign-in") { forgot.isFinishing }
    }
}
