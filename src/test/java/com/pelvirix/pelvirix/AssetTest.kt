/*
 * Drives the asset screens end to end under Robolectric against the in-process stub server: each
 * test signs in, types an identifier on the Scan tab, acts on the screen that opens, and then
 * checks both the rows on screen and the records in StubServer.data. The private helpers at the
 * bottom carry the shared path: open and select type into the scan field and wait for the next
 * screen, rows reads the view holders the recycler's layout manager currently holds, and field,
 * value and title find rows by their label text. Each action helper (click, clickText, press,
 * option, pullToRefresh, comeBack) ends with a waitFor, so the work the action posted can run
 * before the next check. The server is restarted before every test, so edits one test makes to the
 * seed data do not carry into another.
 */
package com.pelvirix.pelvirix

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.asset.AssetActivityActivity
import com.pelvirix.pelvirix.components.asset.AssetSelectionActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.SearchFragment
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.views.AssetActivityViewHolder
import com.pelvirix.pelvirix.views.AssetViewHolder
import com.pelvirix.pelvirix.views.CheckInOutViewHolder
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.ImageFieldViewHolder
import com.pelvirix.pelvirix.views.NewAssetFooterViewHolder
import com.pelvirix.pelvirix.views.NumericLevelWidgetViewHolder
import com.pelvirix.stubserver.CloudFunctions
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

/** The asset screens (view, create, edit, check in/out, archive, history, selection), reached by a scan or the library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")  // tall enough that every row of an asset is laid out
class AssetTest {

    private val ID = "Search asset ID, etc..."  // the identifier row's label: the configuration's scan prompt

    @Before fun server() = TestApp.startServer()  // fresh seed data for each test

    @Test
    fun viewAssetShowsTheRowsOfItsTypeSchema() {
        // Each value is read from the one FieldViewHolder whose label matches, so a renamed or
        // duplicated label fails inside single() rather than at the assertion.
        val asset = open(TestApp.signIn(), "BK-0001")
        assertEquals("Edit Book", title(asset))
        assertEquals("BK-0001", value(asset, ID))
        assertEquals("The Very Hungry Caterpillar", value(asset, "Title"))
        assertEquals("Eric Carle", value(asset, "Authors"))
        assertEquals("26", value(asset, "Pages"))
        assertEquals("8.99", value(asset, "Price (USD)"))
        // A choice row shows its value in the spinner's selected view, not in an edit field, so
        // the text is read from that view.
        assertEquals("Good", (field(asset, "Condition").spinner.selectedView as TextView).text)
        // The cover arrives asynchronously; the wait ends only when the image row's drawable is a
        // bitmap exactly 64 pixels wide, so any other drawable does not count.
        TestApp.waitFor("the cover") { (rows<ImageFieldViewHolder>(asset).single().imageView.drawable as? BitmapDrawable)?.bitmap?.width == 64 }
        assertFalse("a teacher gets no delete button", "Delete Book" in TestApp.texts(asset))
    }

    @Test
    fun newAssetTakesItsTypeUserDefaultsAndTheUsersOrganization() {
        // The cast is unchecked because the stub user's data map is typed loosely; the write is
        // made before signIn, so the session starts from the altered user record.
        @Suppress("UNCHECKED_CAST")
        (StubServer.data.userByLogin("teacher@pelvirix.test")!!["data"] as MutableMap<String, Any?>)["last_scanned_type"] = "gadget"
        val main = TestApp.signIn()
        var asset = open(main, "NEW-1")
        assertEquals("Create Book", title(asset))  // the teacher's last-scanned type is none the configuration has: the first
        assertEquals("Room 12", value(asset, "Classroom"))  // user_default
        // Position 1 picks the second type without animation; the screen then rebuilds its rows,
        // so the wait checks both the new title and a row of the device schema before Name is
        // looked up.
        field(asset, "Type").spinner.setSelection(1, false)
        TestApp.waitFor("the device rows") { title(asset) == "Create Device" && rows<FieldViewHolder>(asset).any { it.label.text == "Serial Number" } }
        field(asset, "Name").field.setText("Projector")
        save(asset)
        // single() also asserts that exactly one server asset carries the new identifier.
        val saved = StubServer.data.assets.single { it["identifier"] == "NEW-1" }
        assertEquals("device", saved["type"])
        assertEquals("Projector", (saved["data"] as Map<*, *>)["name"])
        // No organization row is touched on screen, so org_lincoln here has to come from the
        // signed-in user.
        assertEquals("org_lincoln", saved["organizationId"])
        asset = open(main, "NEW-2")
        assertEquals("Create Device", title(asset))  // now the last-scanned type
    }

    @Test
    fun editAndSaveWritesEachFieldAlongItsRef() {
        val asset = open(TestApp.signIn(), "BK-0002")
        field(asset, "Title").field.setText("Charlotte's Web (2nd)")
        field(asset, "Authors").field.setText("E. B. White, G. Williams")
        field(asset, "Pages").field.setText("200")
        // The price's step buttons, on a device whose locale writes decimals with a comma
        val locale = Locale.getDefault()
        // Two steps up take 8.99 to 9.49, 0.25 each; under the German locale a locale-dependent
        // format would write a comma, and the assertion below requires a dot.
        Locale.setDefault(Locale.GERMANY)
        try {
            repeat(2) { field(asset, "Price (USD)").itemView.findViewById<View>(R.id.numeric_control_up).performClick() }
        } finally {
            // Restored in finally, so a failing click cannot leave the German default locale in
            // place for the tests that follow in the same JVM.
            Locale.setDefault(locale)
        }
        assertEquals("9.49", value(asset, "Price (USD)"))
        field(asset, "Condition").spinner.setSelection(1, false)
        TestApp.waitFor("the choice") { (field(asset, "Condition").spinner.selectedView as TextView).text == "New" }
        save(asset)
        // Each check pins one field's ref: the authors text is split at the comma into a list,
        // pages sits under details, and pages and price stay strings.
        val data = serverAsset("a_book2")["data"] as Map<*, *>
        assertEquals("Charlotte's Web (2nd)", data["title"])
        assertEquals(listOf("E. B. White", "G. Williams"), data["authors"])
        assertEquals("200", (data["details"] as Map<*, *>)["pages"])
        assertEquals("9.49", data["price"])
        // The spinner shows New, but the saved value is the lowercase new.
        assertEquals("new", data["condition"])
        // After a successful save the app remembers the identifier as last scanned and marks the
        // asset library for an update.
        assertEquals("BK-0002", AppDelegate.instance.getLastScannedAsset())
        assertTrue(AppDelegate.instance.shouldUpdateAssetLibrary())
    }

    @Test
    fun saveAlertsOnAMissingIdentifierAndOnAServerError() {
        val asset = open(TestApp.signIn(), "BK-0001")
        val id = field(asset, ID).field
        // An empty identifier is caught by the screen itself: the alert is read straight away,
        // with no wait.
        id.setText("")
        click(asset, R.id.save_button)
        assertEquals("Please Enter an Asset Identifier.", message())
        press(BUTTON_POSITIVE)
        id.setText("   ")  // passes the screen's check, the server refuses it
        click(asset, R.id.save_button)
        TestApp.waitFor("the error") { message().startsWith("We're Having Trouble Saving") }
        // After the server's refusal the save button is back to its Update label and enabled, and
        // the screen has not started finishing.
        assertEquals("Update Book", asset.findViewById<TextView>(R.id.save_button).text)
        assertTrue(asset.findViewById<View>(R.id.save_button).isEnabled)
        assertFalse(asset.isFinishing)
    }

    @Test
    fun demoSaveAndArchiveUseTheDemoFunctions() {
        // DEMO123 starts a demo session whose assets carry a demoId; the checks below filter on
        // it, so they look only at demo records.
        val demo = TestApp.demoScreen()
        demo.findViewById<EditText>(R.id.code_field).setText("DEMO123")
        demo.findViewById<View>(R.id.start_demo_button).performClick()
        val main = TestApp.next(MainTabActivity::class.java)
        var asset = open(main, "DEMO-BK-1")
        field(asset, "Title").field.setText("Wild Things")
        save(asset)
        // filter builds a new list but holds the server's own map objects, so the archive wait
        // further down sees the flag only if the server sets it on that same record.
        val demoAssets = StubServer.data.assets.filter { it["demoId"] != null }
        assertEquals("Wild Things", (demoAssets.single { it["identifier"] == "DEMO-BK-1" }["data"] as Map<*, *>)["title"])
        asset = open(main, "DEMO-DV-1")
        // Unlike the teacher in the first test, this demo session is offered the Delete button.
        clickText(asset, "Delete Device")
        press(BUTTON_POSITIVE)
        TestApp.waitFor("the archive") { demoAssets.single { it["identifier"] == "DEMO-DV-1" }["archived"] == true }
        assertTrue(asset.isFinishing)
    }

    @Test
    fun adminSeesTheOwnerAndSavesTheChosenOrganization() {
        val asset = open(TestApp.signIn("admin@pelvirix.test"), "DV-0002")
        assertEquals("Adam Admin", value(asset, "Owner"))
        // The organization spinner fills after the rows appear; waiting for its three entries
        // keeps setSelection from acting on an empty adapter.
        TestApp.waitFor("the organizations") { field(asset, "Owner Organization").spinner.adapter?.count == 3 }
        val organization = field(asset, "Owner Organization").spinner
        assertEquals("Jefferson Middle", (organization.selectedView as TextView).text)
        // Position 1 is the second of the three organizations, confirmed as Lincoln Elementary by
        // the wait below; the save must then send org_lincoln.
        organization.setSelection(1, false)
        TestApp.waitFor("the choice") { (organization.selectedView as TextView).text == "Lincoln Elementary" }
        save(asset)
        assertEquals("org_lincoln", serverAsset("a_device2")["organizationId"])
    }

    @Test
    fun optionsDuplicateWrongAssetAndHistory() {
        val main = TestApp.signIn()
        var asset = open(main, "BK-0002")
        option(asset, 1)  // Asset History
        val history = TestApp.next(AssetActivityActivity::class.java)
        assertEquals("Asset History", history.findViewById<TextView>(R.id.title_label).text)
        assertEquals(2, rows<AssetActivityViewHolder>(history).size)  // created, scanned
        // Duplicate must be confirmed; the screen then becomes a Create screen over the same data,
        // so saving adds a second record with the identifier BK-0002.
        option(asset, 0)  // Duplicate Asset
        press(BUTTON_POSITIVE)
        assertEquals("Create Book", title(asset))
        save(asset)
        val copies = StubServer.data.assets.filter { it["identifier"] == "BK-0002" }
        assertEquals(2, copies.size)
        // Equal data maps show that every field was copied into the duplicate.
        assertEquals(copies[0]["data"], copies[1]["data"])
        asset = open(main, "BK-0001")
        // Wrong Asset keeps the scanned identifier but clears the data, as the two checks below
        // show.
        option(asset, 2)  // Wrong Asset
        press(BUTTON_POSITIVE)
        assertEquals("Create Book", title(asset))
        assertEquals("BK-0001", value(asset, ID))
        assertEquals("", value(asset, "Title"))
    }

    @Test
    fun checkInNeedsNoNameCheckOutDoesAndActivityShowsOnlyThose() {
        val asset = open(TestApp.signIn(), "BK-0001")
        // In the seed data BK-0001 starts out checked out to a named student.
        var card = rows<CheckInOutViewHolder>(asset).single()
        assertEquals("Checked Out", card.statusField.text)
        assertEquals("Sam Student", card.nameField.text)
        // Check-in needs only a confirmation: the positive button is pressed with nothing typed.
        card.actionButton.performClick()
        assertEquals("Check In Book", shadowOf(dialog()).title)
        press(BUTTON_POSITIVE)
        TestApp.waitFor("the check-in") { rows<CheckInOutViewHolder>(asset).single().statusField.text == "Checked In" }
        card = rows<CheckInOutViewHolder>(asset).single()
        // Three check-out attempts from the same card: an empty name is refused by the screen at
        // once, a blank name passes the screen but the server refuses it, and Pat goes through.
        for (name in listOf("", "  ", "Pat")) {
            card.actionButton.performClick()
            assertEquals("Check Out Book", shadowOf(dialog()).title)
            (dialog().findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup).let { (it.getChildAt(0) as EditText).setText(name) }
            // The name is typed into the EditText two levels inside the dialog's custom view, so
            // this depends on that layout's nesting; the positive button then submits it.
            press(BUTTON_POSITIVE)
            when (name) {
                "" -> assertEquals("Please Enter A Name To Continue.", message())
                "  " -> TestApp.waitFor("the server's refusal") { message().startsWith("We're Having Trouble Checking Out") }
            }
        }
        // Only Pat's attempt ends in a check-out, so the card shows Pat once the list has rebound.
        TestApp.waitFor("the check-out") { rows<CheckInOutViewHolder>(asset).single().nameField.text == "Pat" }
        card = rows<CheckInOutViewHolder>(asset).single()
        assertEquals("Checked Out", card.statusField.text)
        assertTrue(card.dateField.text.isNotEmpty())
        card.assetActivityButton.performClick()
        val activity = TestApp.next(AssetActivityActivity::class.java)
        assertEquals("Asset Activity", activity.findViewById<TextView>(R.id.title_label).text)
        // Exactly three events: the seed check-out, this test's check-in and Pat's check-out; the
        // two refused attempts add none.
        assertEquals(listOf("Checked Out - Sam Student", "Checked In", "Checked Out - Pat"),
            rows<AssetActivityViewHolder>(activity).map { it.actionField.text.toString() })
    }

    @Test
    fun stockLevelButtonsChangeTheQuantityNeverBelowZero() {
        val asset = open(TestApp.signIn(), "DV-0001")
        // The widget holder is read once here; later checks fetch rows again because the list may
        // rebind after each change.
        val widget = rows<NumericLevelWidgetViewHolder>(asset).single()
        assertEquals("6", widget.valueLabel.text)
        widget.incrementButton.performClick()
        TestApp.waitFor("7") { value(asset, "Quantity") == "7" }
        // 6 plus one step is 7; eight steps down would reach -1, but the value stops at 0, and one
        // step up then gives 1, the string the save sends.
        repeat(8) { widget.decrementButton.performClick() }
        TestApp.waitFor("0") { rows<NumericLevelWidgetViewHolder>(asset).single().valueLabel.text == "0" }
        rows<NumericLevelWidgetViewHolder>(asset).single().incrementButton.performClick()
        TestApp.waitFor("1") { value(asset, "Quantity") == "1" }
        save(asset)
        assertEquals("1", (serverAsset("a_device1")["data"] as Map<*, *>)["quantity"])
    }

    @Test
    fun purchaseAddsTheAssetToTheCartAndOpensTheCart() {
        val asset = open(TestApp.signIn(), "BK-0001")
        // Each poll of nextStartedActivity takes one recorded intent off Robolectric's list, so
        // intents started before the cart's are consumed on the way.
        clickText(asset, "Request Purchase")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        TestApp.waitFor("the cart") { app.nextStartedActivity?.component?.className == CartActivity::class.java.name }
        // The server's carts are keyed by user id; the teacher's holds one line, this asset at
        // quantity 1.
        assertEquals(listOf(mapOf("assetId" to "a_book1", "quantity" to 1)), StubServer.data.carts["u_teacher"])
    }

    @Test
    fun comingBackToTheLibraryAfterASaveReloadsItAfterAnArchiveRemovesTheRow() {
        serverAsset("a_book2")["activity"] = linkedMapOf("events" to mutableListOf<Any?>())  // no event yet
        val main = TestApp.signIn("admin@pelvirix.test")
        click(main, R.id.search_button)
        // isFetching is a private field of the library fragment, read by reflection, so listed
        // does not stop while a page load is still running.
        val library = main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        /** Waits for [title] in the list, and for the next page its layout may have asked for. */
        fun listed(title: String) = TestApp.waitFor(title) {
            title in TestApp.texts(main) && !ReflectionHelpers.getField<Boolean>(library, "isFetching")
        }
        listed("Charlotte's Web")
        // Opens the library row with this exact title and waits until Delete Book shows, the
        // admin's sign that the asset screen has loaded.
        fun edit(title: String): AssetActivity {
            rows<AssetViewHolder>(main).single { it.primaryField.text == title }.editAssetButton.performClick()
            val asset = TestApp.next(AssetActivity::class.java)
            TestApp.waitFor("the asset") { "Delete Book" in TestApp.texts(asset) }
            return asset
        }

        var asset = edit("Charlotte's Web")
        field(asset, "Title").field.setText("Charlotte's Web (2nd)")
        save(asset)
        // Main is not resumed here by the asset screen finishing, so comeBack replays its pause
        // and resume; the renamed title must then appear in the library.
        comeBack(main)
        listed("Charlotte's Web (2nd)")

        asset = edit("Charlotte's Web (2nd)")
        clickText(asset, "Delete Book")
        assertEquals("Are You Sure You Want To Remove This Asset?", message())
        press(BUTTON_POSITIVE)
        TestApp.waitFor("the archive") { serverAsset("a_book2")["archived"] == true }
        assertTrue(asset.isFinishing)
        comeBack(main)
        // Waiting for the other book shows the list has been loaded again; the archived one must
        // then be missing.
        listed("The Very Hungry Caterpillar")
        assertFalse("Charlotte's Web (2nd)" in TestApp.texts(main))
    }

    @Test
    fun backAsksFirstAndRemovesATemporaryAsset() {
        val asset = open(TestApp.signIn(), "9780399226908")  // BK-0001's ISBN: a new asset prefilled from it
        assertEquals("Create Book", title(asset))
        assertEquals("The Very Hungry Caterpillar", value(asset, "Title"))
        // single() asserts that this scan left exactly one temporary record; its map is kept for
        // the removal check at the end.
        val temporary = StubServer.data.assets.single { it["temporary"] == true }
        asset.onBackPressed()
        assertEquals("Are You Sure You Want To Cancel Editing This Asset?", message())
        // The negative button keeps editing, so the screen is not finishing.
        press(BUTTON_NEGATIVE)
        assertFalse(asset.isFinishing)
        // The screen's own back button leads to the same prompt, and its positive button closes
        // the screen.
        click(asset, R.id.back_button)
        press(BUTTON_POSITIVE)
        assertTrue(asset.isFinishing)
        // !in compares with equals, and maps are equal by contents, so a remaining record with the
        // same contents would still count as present.
        TestApp.waitFor("the removal") { temporary !in StubServer.data.assets }
    }

    @Test
    fun activityListRowsEmptyStateAndPullToRefresh() {
        val asset = open(TestApp.signIn(), "BK-0002")
        rows<CheckInOutViewHolder>(asset).single().assetActivityButton.performClick()
        val list = TestApp.next(AssetActivityActivity::class.java)
        // BK-0002 has no check-out events, so once loading ends the list is hidden and the empty
        // label explains why.
        TestApp.waitFor("the list") { !list.isLoading }
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.recycler_view).visibility)
        assertTrue(list.findViewById<TextView>(R.id.empty_label).text.startsWith("This Book Hasn't Been Checked Out Yet."))
        // Meanwhile the web app checks the book out
        val d = StubServer.data
        CloudFunctions(d).call("updateCheckInOutStatusForAsset", linkedMapOf("assetId" to "a_book2", "platform" to "web", "name" to "Kim"),
            d.newSession(d.user("u_teacher")!!), null)
        pullToRefresh(list.findViewById(R.id.swipe_refresh))
        TestApp.waitFor("the new event") { rows<AssetActivityViewHolder>(list).size == 1 }
        val row = rows<AssetActivityViewHolder>(list).single()
        assertEquals("Checked Out - Kim", row.actionField.text)
        // The user label joins the user's name with the platform passed in the call, web.
        assertEquals("Tara Teacher (Web)", row.userField.text)
        // The pattern asks for a three-letter month, day, four-digit year, then "at", hours,
        // two-digit minutes and AM or PM.
        assertTrue(row.dateField.text.matches(Regex("\\w{3} \\d+, \\d{4} at \\d+:\\d\\d [AP]M")))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.recycler_view).visibility)
        // The spinner set by pullToRefresh is off again once the refresh has finished.
        assertFalse(list.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)
    }

    @Test
    fun selectionListsTheMatchesEditsOneCreatesOneOrStartsOver() {
        val main = TestApp.signIn()
        var selection = select(main)
        val rows = rows<AssetViewHolder>(selection)
        // The two books holding Room 12 are listed in this order, with the authors joined by a
        // comma on the secondary line.
        assertEquals(listOf("The Very Hungry Caterpillar", "Charlotte's Web"), rows.map { it.primaryField.text.toString() })
        assertEquals("E. B. White, Garth Williams", rows[1].secondaryField.text.toString())
        // The extra container starts hidden, and a tap on the row's background shows it.
        assertEquals(View.GONE, rows[0].additionalContainer.visibility)
        rows[0].bgView.performClick()
        assertEquals(View.VISIBLE, rows[0].additionalContainer.visibility)
        TestApp.waitFor("the covers") { rows.all { (it.imageView.drawable as? BitmapDrawable)?.bitmap != null } }
        rows[1].editAssetButton.performClick()
        var asset = TestApp.next(AssetActivity::class.java)
        TestApp.waitFor("the asset") { rows<FieldViewHolder>(asset).isNotEmpty() }
        assertEquals("Charlotte's Web", value(asset, "Title"))
        // Choosing a match opens that asset and closes the selection screen.
        assertTrue(selection.isFinishing)

        selection = select(main)
        // The footer's action opens a new asset whose identifier is the scanned text, with no
        // data.
        rows<NewAssetFooterViewHolder>(selection).single().actionButton.performClick()
        asset = TestApp.next(AssetActivity::class.java)
        TestApp.waitFor("the asset") { rows<FieldViewHolder>(asset).isNotEmpty() }
        assertEquals("Room 12", value(asset, ID))
        assertEquals("", value(asset, "Title"))

        selection = select(main)
        // takeLast(2) takes the two temporary records this third scan added, on the condition that
        // the server appends new records at the end of its list.
        val offered = StubServer.data.assets.filter { it["temporary"] == true }.takeLast(2)
        click(selection, R.id.back_button)
        assertEquals("Are You Sure You Want To Start Over?", message())
        press(BUTTON_POSITIVE)
        assertTrue(selection.isFinishing)
        // Three scans added two temporary records each, six in all; starting over removes only
        // this scan's two, which leaves four.
        TestApp.waitFor("the removal") { offered.none { it in StubServer.data.assets } }
        assertEquals(4, StubServer.data.assets.count { it["temporary"] == true })  // those of the first two scans stay
    }

    // Driving the screens

    /** Types [id] on the Scan tab, presses go, and brings up the asset screen the app opens. */
    private fun open(main: Activity, id: String): AssetActivity {
        // The identifier is typed into the field found on the given activity, so main must be
        // showing the Scan tab's views.
        main.findViewById<EditText>(R.id.asset_id_field).setText(id)
        click(main, R.id.submit_button)
        val asset = TestApp.next(AssetActivity::class.java)
        // Both must hold: the screen has finished loading and has laid out at least one field row.
        TestApp.waitFor("$id to load") { !asset.isLoading && rows<FieldViewHolder>(asset).isNotEmpty() }
        return asset
    }

    /** Scans "Room 12", which two of the teacher's books hold: the app offers a new asset for each. */
    private fun select(main: Activity): AssetSelectionActivity {
        main.findViewById<EditText>(R.id.asset_id_field).setText("Room 12")
        click(main, R.id.submit_button)
        val selection = TestApp.next(AssetSelectionActivity::class.java)
        TestApp.waitFor("the matches") { rows<AssetViewHolder>(selection).size == 2 }
        return selection
    }

    /** Saves, waits for "Successfully Saved" and for the screen to close. */
    private fun save(asset: AssetActivity) {
        click(asset, R.id.save_button)
        // The label changes to Successfully Saved before the screen finishes, and the two waits
        // follow that order.
        TestApp.waitFor("the save") { asset.findViewById<TextView>(R.id.save_button).text == "Successfully Saved" }
        TestApp.waitFor("the screen to close") { asset.isFinishing }
    }

    private fun option(asset: AssetActivity, item: Int) {
        click(asset, R.id.options_button)
        // clickOnItem picks by position in the options list: 0 is Duplicate Asset, 1 Asset
        // History, 2 Wrong Asset, as the callers note.
        shadowOf(dialog()).clickOnItem(item)
        // The condition is already true, so waitFor is called here only for the work it runs
        // before its first check.
        TestApp.waitFor { true }
    }

    private inline fun <reified T : RecyclerView.ViewHolder> rows(activity: Activity): List<T> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val shown = list.layoutManager!!  // its children leave out rows animating away
        // Only holders of attached children are returned, so a row scrolled out of view is
        // missing; the h3000dp qualifier keeps every row of an asset on screen.
        return (0 until shown.childCount).map { list.getChildViewHolder(shown.getChildAt(it)!!) }.filterIsInstance<T>()
    }

    /**
     * single() fails unless exactly one field row carries this label.
     */
    private fun field(asset: Activity, label: String) = rows<FieldViewHolder>(asset).single { it.label.text == label }

    /**
     * The text of that row's edit field, as a String; choice rows are read through their spinner
     * instead.
     */
    private fun value(asset: Activity, label: String) = field(asset, label).field.text.toString()

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.title_label).text.toString()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        TestApp.waitFor { true }
    }

    private fun clickText(activity: Activity, text: String) {
        // A depth-first search from the window's decor view for the first TextView whose text
        // equals the given text; the !! below fails the test when none is found.
        fun find(view: View): View? = if (view is TextView && view.text == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(activity.window.decorView)!!.performClick()
        TestApp.waitFor { true }
    }

    /**
     * The last AlertDialog Robolectric has recorded, whether or not it is still showing; message
     * and press both act on it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun message() = shadowOf(dialog()).message.toString()

    private fun press(button: Int) {
        // The button constant is BUTTON_POSITIVE or BUTTON_NEGATIVE from DialogInterface.
        dialog().getButton(button).performClick()
        TestApp.waitFor { true }
    }

    /** The user pulls the list down: the spinner shows and, once its animation ends, the layout's listener runs.
     *  That animation does not run to its end under Robolectric, so the listener is run as its end would. */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        layout.isRefreshing = true
        // mListener is a private field of SwipeRefreshLayout, read by reflection, so this depends
        // on the field keeping that name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestApp.waitFor { true }
    }

    /** The user comes back to [activity] once the screen on top of it has closed: it pauses and resumes
     *  (the calls Robolectric's ActivityController.pause() and resume() make). */
    private fun comeBack(activity: Activity) {
        // performPause and performResume are hidden methods of Activity, invoked by reflection;
        // false and "back" fill performResume's boolean and reason parameters.
        Activity::class.java.getDeclaredMethod("performPause").apply { isAccessible = true }.invoke(activity)
        Activity::class.java.getDeclaredMethod("performResume", Boolean::class.javaPrimitiveType, String::class.java)
            .apply { isAccessible = true }.invoke(activity, false, "back")
        TestApp.waitFor { true }
    }

    /**
     * single() fails unless exactly one server asset has this id; the returned map is the server's
     * own record, so writes to it change the seed data.
     */
    private fun serverAsset(id: String) = StubServer.data.assets.single { it["id"] == id }
}
