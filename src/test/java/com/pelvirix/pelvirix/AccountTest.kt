/*
 * Robolectric tests that drive the account screens end to end against the StubServer. Each test
 * opens the account screen through TestApp.openAccount, clicks rows by position and picks up each
 * started screen with TestApp.next. Server records are edited through StubServer.data, or the
 * server is reset, to cover missing data, a missing schema and a lost session. Assertions read
 * back views, the cached avatar file and the user from WebUtilities.getCurrentUser. Asynchronous
 * results are awaited with TestApp.waitFor conditions instead of being assumed immediate.
 */
package com.pelvirix.pelvirix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.pelvirix.pelvirix.TestApp.alertMessage
import com.pelvirix.pelvirix.TestApp.row
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.account.ChangePasswordActivity
import com.pelvirix.pelvirix.components.account.EditProfileActivity
import com.pelvirix.pelvirix.components.general.WebActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.settings.SettingsActivity
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL

/** The screens behind the profile button: account, web pages, edit profile (and photo), change password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountTest {

    /**
     * Runs before each test, so every test starts by calling TestApp.startServer.
     */
    @Before fun server() = TestApp.startServer()

    /**
     * toString turns a possibly styled CharSequence into a String, so assertEquals compares text
     * only.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The click goes to the row's bg_view child. The account rows used below are 0 home, 1
     * support, 2 edit profile, 3 change password, 4 settings, 5 terms, 6 privacy, 7 sign out.
     */
    private fun click(activity: Activity, position: Int) = row(activity, position).findViewById<View>(R.id.bg_view).performClick()
    private fun field(activity: Activity, position: Int) = row(activity, position).findViewById<EditText>(R.id.field)
    /**
     * Null when the view has no drawable or a non-bitmap one; the tests read null as no photo
     * shown.
     */
    private fun bitmap(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap
    /**
     * The same file that profileImageFile writes: Constants.profileImageName under the
     * application's filesDir.
     */
    private fun cachedAvatar() = File(RuntimeEnvironment.getApplication().filesDir, Constants.profileImageName)

    @Test
    fun accountShowsTheUserAndOpensItsRows() {
        val account = TestApp.openAccount("admin@pelvirix.test")
        assertEquals("Adam Admin", text(account, R.id.name_label))
        assertEquals("A", text(account, R.id.initial_label))
        assertEquals("admin@pelvirix.test", text(account, R.id.email_label))
        assertEquals("Riverside District", text(account, R.id.organization_label))
        assertEquals("Super Admin", text(account, R.id.role_label))
        // data_label lists the user's data values first and then the organization names, one per
        // line.
        assertEquals("District Office\nKindergarten\nPelvirix Schools Network", text(account, R.id.data_label))
        val about = row(account, 0)  // its label at the left, its detail at the right
        // A layout check at the configured 400dp width: the primary label has been measured with a
        // non-zero width, and the detail label starts in the right half of the row.
        assertTrue(about.findViewById<View>(R.id.primary_label).width > 0 && about.findViewById<View>(R.id.detail_label).left > about.width / 2)
        // The avatar comes from profileImageUrl, is cached, and hides the initial
        TestApp.waitFor("avatar") { account.findViewById<View>(R.id.initial_label).visibility == View.INVISIBLE }
        // The avatar arrives asynchronously through downloadProfileImage, so the bitmap is read
        // only after the wait above succeeds.
        assertNotNull(bitmap(account.findViewById(R.id.profile_image_view)))
        // A byte-for-byte match with what profileImageUrl serves, because downloadProfileImage
        // writes the response body unchanged.
        assertTrue(cachedAvatar().readBytes().contentEquals(URL(WebUtilities.getCurrentUser()!!.getString("profileImageUrl")).readBytes()))

        val res = account.resources
        // Each of these four rows must open a WebActivity whose WebView last loaded the matching
        // string resource.
        for ((position, url) in listOf(0 to R.string.home_url, 1 to R.string.support_url, 5 to R.string.terms_url, 6 to R.string.privacy_url)) {
            click(account, position)
            val web = TestApp.next(WebActivity::class.java)
            assertEquals(res.getString(url), shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        }
        click(account, 2); TestApp.next(EditProfileActivity::class.java)
        click(account, 3); TestApp.next(ChangePasswordActivity::class.java)
        click(account, 4); TestApp.next(SettingsActivity::class.java)
        // Sign out only shows its confirmation here; the alert is never answered, so no logout
        // runs.
        click(account, 7)
        assertEquals("Are You Sure You Want To Sign Out Of PelviRix?", alertMessage())
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun accountOpensForAUserWithoutDataAndForAConfigurationWithoutAUserSchema() {
        // With the data field removed from this account's record, data_label falls back to the
        // organization lines only.
        StubServer.data.userByLogin("teacher@pelvirix.test")!!.remove("data")
        val account = TestApp.openAccount()
        assertEquals("Riverside District\nPelvirix Schools Network", text(account, R.id.data_label))

        (StubServer.data.configuration("cfg_main")!!["display"] as MutableMap<String, Any?>).remove("user_schema")
        // A fresh launch, followed by the main tabs' profile button, reaches the account screen
        // under the edited configuration; it must still show the name and the organizations.
        TestApp.launch()
        TestApp.next(MainTabActivity::class.java).findViewById<View>(R.id.profile_button).performClick()
        val again = TestApp.next(AccountActivity::class.java)
        assertEquals("Tara Teacher", text(again, R.id.name_label))
        assertEquals("Riverside District\nPelvirix Schools Network", text(again, R.id.data_label))
    }

    @Test
    fun webPageGoesBackForwardRefreshesAndCloses() {
        val account = TestApp.openAccount()
        click(account, 5)
        val web = TestApp.next(WebActivity::class.java)
        val view = web.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(view)
        val terms = web.getString(R.string.terms_url)
        val privacy = web.getString(R.string.privacy_url)
        val back = web.findViewById<Button>(R.id.back_button)
        val forward = web.findViewById<Button>(R.id.forward_button)
        assertEquals(terms, page.lastLoadedUrl)
        // There is no history on the first page, so both navigation buttons start disabled.
        assertFalse(back.isEnabled || forward.isEnabled)

        // The page links to another one: the WebView asks the app's client, which loads it
        page.performSuccessfulPageLoadClientCallbacks()
        // Robolectric's WebView does not navigate by itself, so history entries are pushed by hand
        // and the client is called directly, as a link click would.
        page.pushEntryToHistory(terms)
        page.pushEntryToHistory(privacy)
        page.webViewClient.shouldOverrideUrlLoading(view, privacy)
        // back is enabled only after the app's client handles the load, so the test waits for it.
        TestApp.waitFor("page loaded") { back.isEnabled }
        assertEquals(privacy, page.lastLoadedUrl)
        assertFalse(forward.isEnabled)

        // Navigation is checked through originalUrl; onPageFinished is then called by hand so the
        // buttons reflect the new history position.
        back.performClick()
        assertEquals(terms, view.originalUrl)
        page.webViewClient.onPageFinished(view, terms)
        assertTrue(forward.isEnabled && !back.isEnabled)
        forward.performClick()
        assertEquals(privacy, view.originalUrl)
        web.findViewById<View>(R.id.refresh_button).performClick()
        // reloadInvocations counts WebView.reload calls, so exactly one reload is expected from
        // the refresh button.
        assertEquals(1, page.reloadInvocations)
        web.findViewById<View>(R.id.close_button).performClick()
        assertTrue(web.isFinishing)

        // A second WebActivity, opened from the support row, checks that its progress indicator
        // stops when the screen closes.
        click(account, 1)
        TestApp.assertProgressStopsOnClose(TestApp.next(WebActivity::class.java))
    }

    @Test
    fun editProfileValidatesSavesAndRefreshesTheAccount() {
        val account = TestApp.openAccount()
        click(account, 2)
        val edit = TestApp.next(EditProfileActivity::class.java)
        val shown = TestApp.texts(edit)
        for (t in listOf("First Name", "Tara", "Last Name", "Teacher", "Email", "teacher@pelvirix.test", "Classroom", "Room 12",
                         "Grade", "Grade 3", "Subjects", "Reading, Math", "Students", "24")) assertTrue(t, t in shown)
        val update = edit.findViewById<Button>(R.id.update_button)
        // Resetting the recorded dialogs first makes alertMessage reflect only this attempt's
        // alert.
        fun save(expectAlert: String) {
            ShadowAlertDialog.reset()
            update.performClick()
            TestApp.waitFor("alert") { alertMessage() != null }
            assertEquals(expectAlert, alertMessage())
        }

        // Validation runs in this order: first name, last name, email format, then email
        // uniqueness. Each failing value shows its own message and is restored before the next
        // check.
        field(edit, 1).setText("")
        save("Please Enter Your First Name.")
        field(edit, 1).setText("Tess")
        field(edit, 2).setText("")
        save("Please Enter Your Last Name.")
        field(edit, 2).setText("Teacher")
        field(edit, 3).setText("tess@")
        // The value fails Constants.emailRegex, so validateEmail reports it invalid without asking
        // the server.
        save("Please Enter Your Email.")
        field(edit, 3).setText("admin@pelvirix.test")
        // This address is well formed, but the server reports that another account uses it, which
        // is validateEmail's second flag.
        save("This Email Already Exists. Please Enter a New Email.")

        field(edit, 3).setText("tess@pelvirix.test")
        field(edit, 4).setText("Room 7")
        // Pick "Grade 5" (Robolectric's own spinner selection passes no view, so use the real one)
        val grade = row(edit, 5).findViewById<Spinner>(R.id.spinner)
        // The property is set only around this selection and cleared in finally, so later tests
        // keep Robolectric's default behavior.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        try {
            // Position 3 is the third choice, because PropertySpinnerAdapter reserves position 0
            // for the placeholder.
            grade.setSelection(3)
            TestApp.waitFor("choice") { grade.selectedView?.findViewById<TextView>(R.id.label)?.text == "Grade 5" }
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
        field(edit, 6).setText("Art, Music")
        // One tap on the numeric control raises the student count from 24 to 25.
        row(edit, 7).findViewById<View>(R.id.numeric_control_up).performClick()
        update.performClick()
        TestApp.waitFor("saved") { update.text == "Successfully Updated" }

        // The user as fetched back from the server
        val user = WebUtilities.getCurrentUser()!!
        // Email and username both change together to the new address.
        assertEquals("Tess tess@pelvirix.test tess@pelvirix.test", "${user["firstName"]} ${user["email"]} ${user["username"]}")
        val data = user["data"] as Map<*, *>
        // This is the stored form: the grade as the choice's id "5" rather than its label,
        // subjects split at commas into a list, and the student count as a string under details.
        assertEquals(listOf("Room 7", "5", listOf("Art", "Music"), mapOf("students" to "25")),
                     listOf(data["classroom"], data["grade"], data["subjects"], data["details"]))

        edit.findViewById<View>(R.id.back_button).performClick()
        TestApp.returnTo(account)
        assertEquals("Tess Teacher", text(account, R.id.name_label))
        assertEquals("tess@pelvirix.test", text(account, R.id.email_label))
        // data_label shows the grade's label even though the stored value is its id.
        assertEquals("Room 7\nGrade 5\nRiverside District\nPelvirix Schools Network", text(account, R.id.data_label))
    }

    @Test
    fun profilePhotoFromCameraOrGalleryIsUploadedAndCanBeRemoved() {
        val account = TestApp.openAccount()
        // No photo yet, so the initial is visible instead of an avatar.
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.initial_label).visibility)
        click(account, 2)
        var edit = TestApp.next(EditProfileActivity::class.java)
        val avatar = { bitmap(row(edit, 0).findViewById(R.id.profile_image_view)) }
        // The edit image menu has three items: 0 Take Photo, 1 Choose From Library, 2 Remove
        // Photo.
        fun choose(item: Int) {
            row(edit, 0).findViewById<View>(R.id.edit_image_button).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        }

        // Take Photo: the camera permission is asked first, then the camera writes to the app's FileProvider file
        choose(0)
        val request = shadowOf(edit).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted on the shadow application, and then the result is delivered by
        // hand, as the system would deliver it.
        edit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(edit).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The test assumes that the URI's last segment is the file name in the app's pictures
        // directory, and writes a JPEG there in place of the camera.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.pelvirix.pelvirix.fileprovider", output.authority)
        File(edit.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Meanwhile the system recreated the screen; the camera answers with no data intent, as most do
        edit = TestApp.controller(edit).recreate().get() as EditProfileActivity
        shadowOf(edit).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null)
        TestApp.waitFor("photo shown") { avatar() != null }
        val update = edit.findViewById<Button>(R.id.update_button)
        fun save() {
            update.performClick()
            TestApp.waitFor("saved") { update.text == "Successfully Updated" }
        }
        save()
        val url = WebUtilities.getCurrentUser()!!.getString("profileImageUrl")!!
        // The stored URL lies under BASE_API_URL's media path.
        assertTrue(url, url.startsWith(edit.getString(R.string.server_url) + "/api/media/"))
        // The server holds exactly the bytes of the temporary JPEG that saveTemporaryFile wrote
        // for the upload.
        assertTrue(URL(url).readBytes().contentEquals(File(edit.cacheDir, Constants.temporaryImageName).readBytes()))
        assertTrue(cachedAvatar().exists())
        TestApp.returnTo(account)
        TestApp.waitFor("avatar") { account.findViewById<View>(R.id.initial_label).visibility == View.INVISIBLE }

        // Remove Photo, then Choose From Library, then Remove Photo again and save
        choose(2)
        // Remove Photo clears the preview at once, before anything is saved.
        TestApp.waitFor("photo removed") { avatar() == null }
        choose(1)
        val gallery = shadowOf(edit).nextStartedActivityForResult
        // The gallery request is a chooser whose wrapped intent is a GET_CONTENT for any image
        // type.
        val picker = gallery.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        val picked = File(edit.cacheDir, "picked.jpg")
        picked.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // receiveResult answers the started chooser intent with a file Uri, which
        // handleSamplingAndRotationBitmap then opens through the content resolver.
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        TestApp.waitFor("photo shown") { avatar() != null }
        choose(2)
        TestApp.waitFor("photo removed") { avatar() == null }
        // The previous save left the button showing its success label, so the test waits until it
        // is enabled again with its normal label.
        TestApp.waitFor { update.isEnabled && update.text == edit.getString(R.string.edit_profile_update_button) }
        save()
        // Saving without a photo stores an empty profileImageUrl and removes the cached avatar
        // file.
        assertEquals("", WebUtilities.getCurrentUser()!!.getString("profileImageUrl"))
        assertFalse(cachedAvatar().exists())
        TestApp.returnTo(account)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.initial_label).visibility)
        assertNull(bitmap(account.findViewById(R.id.profile_image_view)))
    }

    @Test
    fun profilePhotoUploadFailureShowsItsMessage() {
        val account = TestApp.openAccount()
        click(account, 2)
        val edit = TestApp.next(EditProfileActivity::class.java)
        row(edit, 0).findViewById<View>(R.id.edit_image_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val picked = File(edit.cacheDir, "picked.jpg")
        picked.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The same gallery pick as above, answering the chooser that was last started.
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        StubServer.reset()  // the server forgets the session: the upload is refused
        val update = edit.findViewById<Button>(R.id.update_button)
        ShadowAlertDialog.reset()
        update.performClick()
        TestApp.waitFor("alert") { alertMessage() != null }
        assertEquals("We're Having Trouble Updating Your Profile. Please Try Again.", alertMessage())
        // After the failure the button is usable again with its normal label, so the user can
        // retry.
        assertTrue(update.isEnabled && update.text == edit.getString(R.string.edit_profile_update_button))
    }

    @Test
    fun changePasswordValidatesChecksTheCurrentOneAndSavesTheNewOne() {
        val account = TestApp.openAccount()
        click(account, 3)
        val screen = TestApp.next(ChangePasswordActivity::class.java)
        // All three fields are masked password inputs.
        for (i in 0..2) assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field(screen, i).inputType)
        val update = screen.findViewById<Button>(R.id.update_button)
        // Returns the alert's message, or null when the attempt ended with the success label
        // instead.
        fun attempt(current: String, new: String, confirm: String): String? {
            field(screen, 0).setText(current); field(screen, 1).setText(new); field(screen, 2).setText(confirm)
            ShadowAlertDialog.reset()
            update.performClick()
            TestApp.waitFor("answer") { alertMessage() != null || update.text == "Successfully Updated" }
            return alertMessage()
        }
        // These checks run in order: current password missing, new password missing, new password
        // failing Constants.passRegex, confirmation mismatch, and only then the server's check of
        // the current password.
        assertEquals("Please Enter Your Current Password.", attempt("", "NewPass99", "NewPass99"))
        assertEquals("Please Enter a New Password.", attempt("Password1", "", ""))
        assertEquals("Your New Password Must Contain 8 Characters, a Number, and an Upper and Lowercase Letter.",
                     attempt("Password1", "newpass99", "newpass99"))
        assertEquals("Please Confirm Your New Password.", attempt("Password1", "NewPass99", "NewPass98"))
        assertEquals("Your Current Password Must Match the Password on Your PelviRix Account.", attempt("Wrong1234", "NewPass99", "NewPass99"))
        // null means no alert was shown and the password was saved.
        assertNull(attempt("Password1", "NewPass99", "NewPass99"))
        TestApp.waitFor("screen closes") { screen.isFinishing }

        var withNew: Boolean? = null
        var withOld: Boolean? = null
        // Both sign-ins start at once and are awaited together; afterwards only the new password
        // may succeed.
        WebUtilities.loginStandardUser(account, "teacher@pelvirix.test", "NewPass99", false) { withNew = it }
        WebUtilities.loginStandardUser(account, "teacher@pelvirix.test", "Password1", false) { withOld = it }
        TestApp.waitFor("sign-ins") { withNew != null && withOld != null }
        assertEquals(true to false, withNew to withOld)
    }
}
