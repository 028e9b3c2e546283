/*
 * Checks under Robolectric that a launch with no signed-in user first brings up the routing
 * activity and then the sign-in activity, and that the sign-in screen shows some text; the stub
 * server is started once for the whole class.
 */
package com.pelvirix.pelvirix

import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.entry.RouterActivity
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the launcher activity routes a device with no signed-in user to the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    companion object {
        @BeforeClass @JvmStatic fun server() = TestApp.startServer()
    }

    @Test
    fun startLandsOnLogin() {
        val router = TestApp.launch()
        assertTrue(router is RouterActivity)
        val login = TestApp.next(LoginActivity::class.java)
        // The screen's class and each text TestApp.texts collects are printed for reading in the
        // test output; only the last assertion decides the result.
        println("Screen: ${login.javaClass.simpleName}")
        TestApp.texts(login).forEach { println("  $it") }
        assertTrue(TestApp.texts(login).isNotEmpty())
    }
}
