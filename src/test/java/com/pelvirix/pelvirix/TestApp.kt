package com.pelvirix.pelvirix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.entry.DemoActivity
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import org.robolectric.RuntimeEnvironment
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Drives the app as a device would: the server stand-in, the main looper, and the activities the app starts. */
object TestApp {

    /** Starts the server stand-in (once per JVM) and reloads its seed data. */
    fun startServer() {
        // start() acts once per JVM; reset() reloads the seed data, so each test class begins from
        // the same data.
        StubServer.start()
        StubServer.reset()
    }

    /** Runs the main looper (and its delayed posts) until [done] holds; background HTTP finishes meanwhile. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        // The timeout is wall-clock time while the looper's clock moves 100 ms per pass: at the
        // least 20 ms a pass, 15 s real can be up to 75 s of looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Checked after a pass, so even a condition already true costs one 100 ms pass.
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            // Lets background HTTP threads run before the next pass.
            Thread.sleep(20)
        }
    }

    /** Starts the app's launcher activity, as the device's launcher does. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        // Null, and so a failure here, if the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return start(intent)
    }

    /** Creates, starts and resumes the activity that [intent] names. */
    fun start(intent: Intent): Activity {
        // Needs an explicit component: an implicit intent fails here.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() creates, starts and resumes the activity and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Waits until the app starts an activity of class [cls], and brings it up. */
    fun <T : Activity> next(cls: Class<T>, timeoutMs: Long = 15000): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        waitFor("${cls.simpleName} to start", timeoutMs) {
            // Started intents of other classes are dropped on the way; the scan stops at the first
            // match, so later starts stay queued for the next call.
            var intent = app.nextStartedActivity
            while (intent != null && found == null) {
                if (intent.component?.className == cls.name) found = intent
                intent = app.nextStartedActivity
            }
            found != null
        }
        return cls.cast(start(found!!))
    }

    /** The texts of the visible TextViews (buttons and fields included) on [activity]'s screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The texts of the visible TextViews in [root] and below it. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            // A GONE or INVISIBLE view hides its whole subtree.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Starts the app signed out: it lands on the sign-in screen. */
    fun login(): LoginActivity {
        // The launcher activity is not returned; the sign-in screen it starts is.
        launch()
        return next(LoginActivity::class.java)
    }

    /** The demo screen, opened with the sign-in screen's demo button. */
    fun demoScreen(): DemoActivity {
        login().findViewById<View>(R.id.demo_button).performClick()
        return next(DemoActivity::class.java)
    }

    /** Sets [email]'s subscription active, then signs in through the app's own start and sign-in screen;
     *  returns the home screen it lands on. */
    fun signIn(email: String = "teacher@pelvirix.test", password: String = "Password1"): MainTabActivity {
        // Set first, since a user without an active subscription gets no role and is signed out.
        StubServer.setSubscriptionActive(email)
        val login = login()
        login.findViewById<EditText>(R.id.email_field).setText(email)
        login.findViewById<EditText>(R.id.password_field).setText(password)
        login.findViewById<View>(R.id.sign_in_button).performClick()
        return next(MainTabActivity::class.java)
    }

    /** Signs in and opens the account screen with the home screen's profile button. */
    fun openAccount(email: String = "teacher@pelvirix.test"): AccountActivity {
        signIn(email).findViewById<View>(R.id.profile_button).performClick()
        return next(AccountActivity::class.java)
    }

    /** The item view at [position] of the screen's list (R.id.recycler_view), once laid out. */
    fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Whether the sign-in, demo or forgot-password screen's error card lies below the screen, out of sight. */
    fun errorCardHidden(activity: Activity): Boolean =
        activity.findViewById<View>(R.id.error_view).let { it.top >= (it.parent as View).height }

    /** The message of the latest alert the app showed. */
    fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /** The user comes back to [activity] after the screen it opened closes. */
    fun returnTo(activity: Activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
    }
    /** Waits until the app starts an activity of class [cls] and returns its intent, without bringing it up. */
    fun startedIntent(cls: Class<out Activity>, timeoutMs: Long = 15000): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        waitFor("${cls.simpleName} to start", timeoutMs) {
            // Like next(): drops other classes up to the first match and leaves later starts
            // queued; no activity is built.
            found = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /** Starts a demo through the app's own start: the sign-in screen's demo button, then [code] on the demo screen. */
    fun startDemo(code: String = "DEMO123"): MainTabActivity {
        val demo = demoScreen()
        demo.findViewById<EditText>(R.id.code_field).setText(code)
        demo.findViewById<View>(R.id.start_demo_button).performClick()
        return next(MainTabActivity::class.java)
    }

    /** Closes [activity] while its page still loads: the timer that moves its progress bar stops with it. */
    fun assertProgressStopsOnClose(activity: Activity) {
        controller(activity).pause().stop().destroy()
        val bar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        Thread.sleep(50)  // a tick already under way ends
        // Reset after closing, so any later rise can only come from a timer still running.
        bar.progress = 0
        Thread.sleep(200)
        assertEquals("progress after the screen closed", 0, bar.progress)
    }

    /** The controller Robolectric drives [activity] with, e.g. to pause and resume it around another screen. */
    fun controller(activity: Activity): ActivityController<*> = ReflectionHelpers.getField(shadowOf(activity), "controller")
}
