/*
 * Tests the cart screen and the purchase review it opens against the stub server. An admin's
 * two-line cart has its quantities changed, one line removed and the rest checked out; the
 * server's order, fetched through WebUtilities, is then compared with the review page and its
 * share intent. A teacher's empty cart and a load after the server has been reset show their
 * labels. Quantity changes reach the server only after the cart's update delay, so
 * afterUpdateDelay sits between changes whose result must already be on the server.
 */
package com.pelvirix.pelvirix

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.pelvirix.pelvirix.TestApp.alertMessage
import com.pelvirix.pelvirix.TestApp.row
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.purchase.PurchaseReviewActivity
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URLEncoder

/** The cart behind the home screen's cart button, and the purchase review it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CartTest {

    @Before fun server() = TestApp.startServer()

    private fun openCart(main: MainTabActivity): CartActivity {
        main.findViewById<View>(R.id.cart_button).performClick()
        return TestApp.next(CartActivity::class.java)
    }
    private fun text(cart: CartActivity, id: Int) = cart.findViewById<TextView>(id).text.toString()

    /** Lets the cart's 800 ms update delay pass and the update reach the server. */
    private fun afterUpdateDelay() {
        // 1500 ms leaves 700 ms past the 800 ms delay for the request to arrive; the condition
        // compares wall-clock time, not Robolectric's clock.
        val end = System.currentTimeMillis() + 1500
        TestApp.waitFor { System.currentTimeMillis() > end }
    }

    @Test
    fun cartChangesQuantitiesRemovesAnAssetAndChecksOut() {
        val cart = openCart(TestApp.signIn("admin@pelvirix.test"))
        TestApp.waitFor("cart") { text(cart, R.id.title_label) == "My Cart (2)" }
        val shown = TestApp.texts(cart)
        // One snapshot of all texts is checked, and each expected text is its own failure message.
        for (t in listOf("The Very Hungry Caterpillar", "Eric Carle", "USB-C Charger", "Accessory", "Request Purchase")) assertTrue(t, t in shown)
        val quantity = { position: Int -> row(cart, position).findViewById<EditText>(R.id.quantity_field) }
        assertEquals("2" to "1", quantity(0).text.toString() to quantity(1).text.toString())

        // Two rows changed within the update delay: both changes reach the server
        quantity(0).setText("3")
        // The step up takes the second row from 1 to 2, so together with the typed 3 the server
        // must hold 3 and 2.
        row(cart, 1).findViewById<View>(R.id.numeric_control_up).performClick()
        afterUpdateDelay()
        var saved: Map<*, *>? = null
        // The cart is read back from the server apart from the screen; the callback's first
        // argument is the cart map.
        WebUtilities.fetchActiveCart(cart) { answer, _ -> saved = answer }
        TestApp.waitFor("the server's cart") { saved != null }
        assertEquals(listOf(3, 2), (saved!!["assets"] as List<*>).map { ((it as Map<*, *>)["quantity"] as Number).toInt() })
        // The second row goes to 5 and, after the delay, one step down gives 4, the quantity the
        // order later shows for DV-0002.
        quantity(1).setText("5")
        afterUpdateDelay()
        row(cart, 1).findViewById<View>(R.id.numeric_control_down).performClick()
        assertEquals("4", quantity(1).text.toString())
        afterUpdateDelay()

        // A quantity of 0 brings up the remove prompt; confirming it takes the title count from 2
        // to 1.
        quantity(0).setText("0")
        TestApp.waitFor("remove prompt") { alertMessage() == "Are You Sure You Want To Remove This Asset From Your Cart?" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.waitFor("removed") { text(cart, R.id.title_label) == "My Cart (1)" }
        assertFalse("The Very Hungry Caterpillar" in TestApp.texts(cart))

        cart.findViewById<View>(R.id.check_out_button).performClick()
        assertEquals("Are You Ready To Check Out With This Cart?", alertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val review = TestApp.next(PurchaseReviewActivity::class.java)
        // Checking out opens the review on top and empties the cart, whose title drops to 0.
        TestApp.waitFor("cart emptied") { text(cart, R.id.title_label) == "My Cart (0)" }

        // The server's order holds what the cart had, and the review shows its page
        var orders: List<*>? = null
        WebUtilities.fetchOrdersForUser(cart, 0) { orders = it }
        TestApp.waitFor("orders") { orders != null }
        // single() asserts the user has exactly one order, holding only the line left in the cart,
        // DV-0002 at 4.
        val order = orders!!.single() as Map<*, *>
        val lines = (order["assets"] as List<*>).map { (it as Map<*, *>).let { line -> line["identifier"] to line["quantity"] } }
        assertEquals(listOf("DV-0002" to 4), lines)
        val url = order["url"] as String
        // The review loads a page whose URL ends with url= and the order's URL, percent-encoded as
        // UTF-8.
        assertTrue(shadowOf(review.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.endsWith("url=" + URLEncoder.encode(url, "UTF-8")))
        review.findViewById<View>(R.id.share_button).performClick()
        // The share button starts a chooser; the wrapped intent from EXTRA_INTENT must send the
        // order's URL as EXTRA_TEXT.
        val share = shadowOf(review).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to url, share.action to share.getStringExtra(Intent.EXTRA_TEXT))
        // A link followed in the page, then the review closed before it has loaded
        val page = review.findViewById<WebView>(R.id.web_view)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
        review.findViewById<View>(R.id.done_button).performClick()
        assertTrue(review.isFinishing)
        TestApp.assertProgressStopsOnClose(review)
    }

    @Test
    fun emptyCartAndLoadError() {
        val main = TestApp.signIn()
        val empty = openCart(main)
        TestApp.waitFor("cart") { text(empty, R.id.title_label) == "My Cart (0)" }
        assertEquals("Your Cart Is Currently Empty. Add An Asset To Get Started.", text(empty, R.id.empty_label))
        // An empty cart shows the empty label and hides the check-out button entirely.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.check_out_button).visibility)
        empty.findViewById<View>(R.id.close_button).performClick()
        assertTrue(empty.isFinishing)

        StubServer.reset()  // the server forgets the session
        val failed = openCart(main)
        TestApp.waitFor("error") { text(failed, R.id.empty_label) == "We're Having Trouble Loading Your Cart. Please Try Again." }
    }
}
