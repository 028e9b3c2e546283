package com.pelvirix.pelvirix

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.app.AlertDialog
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.views.AssetViewHolder
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.SearchFragment
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The library tab: the user's assets page by page, their rows, and the search over them. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    /**
     * Runs before every test, so each test starts with the stub server started and its data in
     * place.
     */
    @Before fun server() = TestApp.startServer()

    /** Adds books for the teacher on the server, as if made elsewhere: "Extra 0", "Extra 1", ... */
    private fun addBooks(count: Int, atTop: Boolean = false) = repeat(count) { i ->
        val book: MutableMap<String, Any?> = linkedMapOf("id" to "a_extra$i", "identifier" to "EX-$i", "type" to "book",
            "organizationId" to "org_lincoln", "userId" to "u_teacher", "data" to linkedMapOf("title" to "Extra $i"))
        // With atTop the book goes ahead of every asset already on the server; otherwise it goes
        // after them.
        if (atTop) StubServer.data.assets.add(0, book) else StubServer.data.assets.add(book)
    }

    /**
     * The adapter counts one item beyond the asset rows, so a page of 20 rows is 21 items.
     */
    private fun openLibrary(main: MainTabActivity, rows: Int): RecyclerView {
        main.findViewById<View>(R.id.search_button).performClick()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        TestApp.waitFor("$rows rows") { list.adapter!!.itemCount == rows + 1 }
        return list
    }

    /** Lets the screen and the server finish what they are doing (about a second). */
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(50)
    }

    private fun texts(view: View): List<String> = TestApp.texts(view).map { it.trim() }

    @Test
    fun assetsLoadPageByPageAndPullToRefreshStartsAgain() {
        // 20 extra books plus the 3 seeded assets make 23, more than the first page of 20 rows
        // holds.
        addBooks(20)
        val main = TestApp.signIn()
        val list = openLibrary(main, 20)
        // Reaching the last row asks for the next page: the 3 remaining assets, so 23 rows and 24
        // items.
        list.scrollToPosition(20)
        TestApp.waitFor("the second page") { list.adapter!!.itemCount == 24 }
        list.scrollToPosition(23)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("count=" + list.adapter!!.itemCount)
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()

        // A pull on the list reloads from the first page
        StubServer.data.assets.add(0, linkedMapOf("id" to "a_new", "identifier" to "NEW-1", "type" to "book",
            "organizationId" to "org_lincoln", "userId" to "u_teacher", "data" to linkedMapOf("title" to "Brand New")))
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // (the pull itself is SwipeRefreshLayout's; at its end it calls the screen's listener)
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        // 21 items, not 25: the refresh replaces the loaded pages with a fresh first page instead
        // of adding to them.
        TestApp.waitFor("the first page again") { list.adapter!!.itemCount == 21 }
        println(texts(list.getChildAt(0)))
    }

    @Test
    fun searchFiltersAtOnceThenAddsTheServersOtherMatches() {
        addBooks(20)
        val main = TestApp.signIn()
        val list = openLibrary(main, 20)
        // Records every insertion the adapter announces, to check where the server's matches are
        // placed.
        val inserted = ArrayList<Pair<Int, Int>>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { inserted.add(start to count) }
        })
        // Typing filters the loaded rows by their searchTag at once: Extra 1 and Extra 10 to 16 are loaded
        main.findViewById<EditText>(R.id.search_field).setText("Extra 1")
        // The first page holds the 3 seeded assets and Extra 0 to 16, so 8 of its rows match
        // "Extra 1".
        assertEquals(8 + 1, list.adapter!!.itemCount)
        // After the pause, the server's matches that aren't shown are added: Extra 17 to 19
        TestApp.waitFor("the server's matches") { list.adapter!!.itemCount == 11 + 1 }
        // A single insertion of 3 at position 8: the server's matches are added below the loaded
        // ones, not reloaded with them.
        assertEquals(listOf(8 to 3), inserted)  // told to the list where they are: after the 8 loaded rows
        list.scrollToPosition(10)
        shadowOf(Looper.getMainLooper()).idle()
        // Row texts run type, label, value, so index 2 is the title; position 10 is the last of
        // the 11 rows.
        assertEquals("Extra 19", texts(list.findViewHolderForAdapterPosition(10)!!.itemView)[2])

        // A search typed just before the screen goes away is dropped, not run on a screen that is gone
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Catches an exception thrown on any thread, since the dropped search would fail off the
        // test thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            main.findViewById<EditText>(R.id.search_field).setText("Extra 2")
            TestApp.controller(main).pause().stop().destroy()
            Thread.sleep(1200)
            settle()
        } finally {
            // Puts the earlier handler back even if the steps fail, so later tests report their
            // own crashes.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertNull(crash)
    }

    @Test
    fun demoLibraryEndsAfterTheDemoAssets() {
        val list = openLibrary(TestApp.startDemo(), 2)
        list.scrollToPosition(2)
        settle()
        // Still 2 rows and the extra item after reaching the end and settling: no further page was
        // fetched for the demo.
        assertEquals(2 + 1, list.adapter!!.itemCount)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun rowsShowTheirTypeSchemaExpandAndOpenTheAssetToEdit() {
        val photo = StubServer.baseUrl.replace("http:", "HTTP:") + "/api/media/tablet.png"  // an address the screen's https rewrite leaves as it is
        (StubServer.data.assets.single { it["id"] == "a_device1" }["data"] as MutableMap<String, Any?>)["photo"] = photo
        (StubServer.data.assets.single { it["id"] == "a_book1" }["data"] as MutableMap<String, Any?>).remove("cover")
        val main = TestApp.signIn()
        val list = openLibrary(main, 3)
        // The table's background, coloured while rows show, lies over the empty message and hides it
        val background = main.findViewById<View>(R.id.recycler_view_bg)
        val frame = background.parent as ViewGroup
        // The later child is drawn on top, so the background has to come after the empty message
        // in the frame.
        assertTrue(frame.indexOfChild(background) > frame.indexOfChild(main.findViewById(R.id.empty_view)))
        assertEquals(main.getColor(R.color.tableGrey), (background.background as ColorDrawable).color)
        val book = list.findViewHolderForAdapterPosition(0) as AssetViewHolder
        assertEquals(listOf("Book", "Title", "The Very Hungry Caterpillar", "Authors", "Eric Carle", "Edit Asset"), texts(book.itemView))
        // The row is recycled for the device, whose photo starts to load, then back for the book before it arrives
        list.adapter!!.bindViewHolder(book, 2)
        list.adapter!!.bindViewHolder(book, 0)
        val library = main.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        // The photo is in the screen's cache, so its load has finished and had its chance to reach
        // the holder.
        TestApp.waitFor("the photo") { ReflectionHelpers.getField<LruCache<String, *>>(library, "imageCache").get(photo) != null }
        assertNull("the book's row shows no photo", (book.imageView.drawable as? BitmapDrawable)?.bitmap)

        list.scrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idle()
        val device = list.findViewHolderForAdapterPosition(2) as AssetViewHolder
        assertEquals(listOf("Device", "Name", "Classroom iPad", "Category", "Tablet", "Stock Level", "6", "3 above threshold", "Edit Asset"),
            texts(device.itemView))
        assertEquals(50, device.stockLevelProgressBar.progress)
        TestApp.waitFor("the photo") { device.imageView.visibility == View.VISIBLE && device.imageView.drawable != null }

        // Tapping a row shows its detail fields
        device.bgView.performClick()
        assertEquals(listOf("Asset ID", "DV-0001", "Serial Number", "SN-IPAD-7781", "Unit Price", "329.00"), texts(device.additionalContainer))
        device.editAssetButton.performClick()
        val edit = TestApp.startedIntent(AssetActivity::class.java)
        // 2 is the device's adapter position, handed on to the asset screen.
        assertEquals(2, edit.getIntExtra("selectedIndex", -1))
        assertEquals("a_device1", (edit.getSerializableExtra("assetData") as Map<String, Any?>)["id"])
    }
}
