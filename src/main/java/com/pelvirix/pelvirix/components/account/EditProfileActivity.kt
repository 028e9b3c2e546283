/*
 * Lets the signed-in user edit their first and last name, their email, their profile picture, and
 * extra fields defined by the app configuration's user_profile schema. populateProfileSchema fills
 * the name strings, inputArray and a copy of the user's data map before the adapter is built.
 * RecyclerViewAdapter draws rows from that state. Text and spinner callbacks write edits back into
 * the strings and, following each field's ref path, into the nested userData map. The picture can
 * be taken with the camera, picked from the gallery or removed, and every route ends in
 * updateUserAvatar plus the profileImageChanged flag. Saving checks the names here, then hands
 * email validation and the server save to callback objects that receive this activity.
 */
package com.pelvirix.pelvirix.components.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.adapters.PropertySpinnerAdapter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.downloadProfileImage
import com.pelvirix.pelvirix.displayGeneralAlert
import com.pelvirix.pelvirix.getCachedProfileImage
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.utilities.ImageUtilities
import com.pelvirix.pelvirix.utilities.ValidationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.FieldViewHolder
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.ProfileImageViewHolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

class EditProfileActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: LinearLayout? = null
    private var backButtonContainer: CardView? = null
    private var titleLabel: TextView? = null
    internal var updateButton: Button? = null
    internal var backButton: Button? = null
    private var backIcon: View? = null
    internal var progressIndicator: ProgressBar? = null
    internal var recyclerView: RecyclerView? = null
    internal var adapter: RecyclerViewAdapter? = null
    /**
     * Location the camera app writes the photo to. It is set just before the capture intent
     * starts, kept across recreation via onSaveInstanceState, and read again in onActivityResult.
     * It is lateinit, so every read is guarded by isInitialized.
     */
    private lateinit var photoURI: Uri
    /**
     * Set to true whenever the avatar is replaced or removed, so later code can tell that the
     * picture differs from the one on the server.
     */
    internal var profileImageChanged = false
    /**
     * Bitmap shown in the profile row. A null value makes the row show the initial-letter label
     * instead of an image.
     */
    internal var profileImageData: Bitmap? = null

    /**
     * These strings mirror rows 1, 2 and 3 of the list. textFieldDidChange updates them as the
     * user types, and saveUserDetails copies them onto the user.
     */
    internal var firstNameString = ""
    internal var lastNameString = ""
    internal var emailString = ""
    /**
     * Set only when the current user has a non-empty profileImageUrl, and otherwise stays empty.
     */
    internal var profileImageString = ""

    /**
     * Schema field descriptors, one per row starting at adapter position 4. Each map is read for
     * the keys type, ref, prompt and choices.
     */
    internal var inputArray: List<Map<String, Any>> = listOf()
    /**
     * Nested map of extra profile values. Each schema field's ref list is a key path into it; for
     * example, ref ["a","b"] stores the value at userData["a"]["b"].
     */
    internal var userData = HashMap<String, Any>()

    /**
     * REQUEST_CAMERA and CAMERA_PERMISSION_REQUEST share the value 1 without clashing, because
     * activity results and permission results arrive through separate callbacks.
     */
    private val REQUEST_CAMERA = 1
    private val REQUEST_GALLERY = 2
    private val CAMERA_PERMISSION_REQUEST = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // The camera app may outlive this screen: the photo location comes back with the saved state.
        savedInstanceState?.getParcelable<Uri>("photoURI")?.let { photoURI = it }

        // Setup views.
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        backButtonContainer = findViewById(R.id.back_button_container)
        titleLabel = findViewById(R.id.title_label)
        updateButton = findViewById(R.id.update_button)
        backButton = findViewById(R.id.back_button)
        backIcon = findViewById(R.id.back_icon)
        progressIndicator = findViewById(R.id.progress_indicator)
        recyclerView = findViewById(R.id.recycler_view)

        // Set on click listeners.
        updateButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)
        bgView?.setOnClickListener(this)

        // Populate initial fields.
        populateProfileSchema()

        // Setup recycler view.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = linearLayoutManager
        // The adapter is created only after populateProfileSchema has run, so its first
        // getItemCount already includes the schema rows.
        val recyclerViewAdapter = RecyclerViewAdapter()
        adapter = recyclerViewAdapter
        recyclerView?.adapter = recyclerViewAdapter
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // photoURI is stored only once a capture has begun. Reading an unset lateinit would throw.
        if (::photoURI.isInitialized) {
            outState.putParcelable("photoURI", photoURI)
        }
    }

    /**
     * Routes taps by view id. A tap on the background goes to areaTapped from the base class.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> {
                // Navigate back.
                back()
            }

            R.id.update_button -> {
                // Save new details.
                saveProfile()
            }

            R.id.bg_view -> {
                areaTapped()
            }
        }
    }

    /**
     * Loads everything the list needs. It reads the cached avatar, the current user's name and
     * email, the schema field list, and a copy of the user's data map.
     */
    private fun populateProfileSchema() {
        // With no configuration it returns before reading anything. inputArray then stays empty
        // and getItemCount gives 5 rows: image, three fixed fields and the footer.
        val schema = AppDelegate.instance.getConfiguration() ?: return
        val profileImage = getCachedProfileImage(this)
        if (profileImage != null) {
            profileImageData = profileImage
        }
        // With no signed-in user, any cached avatar is kept, but the strings stay empty and no
        // schema fields are loaded.
        val currentUser = WebUtilities.getCurrentUser() ?: return

        // Download new profile image as needed.
        val imageURL = currentUser.getString("profileImageUrl")
        // A download is started only for a non-empty URL, and the cached bitmap stays on screen
        // meanwhile.
        if (imageURL != null && imageURL.isNotEmpty()) {
            profileImageString = imageURL
            downloadProfileImage(this, imageURL)
        }

        // Read user details.
        emailString = currentUser["email"] as? String ?: ""
        firstNameString = currentUser["firstName"] as? String ?: ""
        lastNameString = currentUser["lastName"] as? String ?: ""

        // Assign input array.
        val input = schema["input"]!!
        // These casts require the configuration to have input.user_profile.fields as a list of
        // maps. Any other shape throws here.
        val userProfile = input["user_profile"] as Map<*, *>
        inputArray = userProfile["fields"] as List<Map<String, Any>>

        // Read user data.
        val currentUserData = currentUser["data"] as? HashMap<String, Any>
        if (currentUserData != null) {
            // Only the top level is copied. Nested maps remain the same instances as in the user's
            // own data, so edits to nested keys reach them too.
            userData = HashMap(currentUserData)
        }
    }

    /**
     * Checks locally that both names are non-empty, then locks the screen and passes the email to
     * asynchronous validation. Further steps continue in the callback object, which gets this
     * activity, the app name and the user.
     */
    private fun saveProfile() {
        // Close keyboard and clear focus.
        hideKeyboard(this)
        currentFocus?.clearFocus()
        // The non-null assertion throws if no user is signed in when Update is tapped.
        val currentUser = WebUtilities.getCurrentUser()!!
        val appName = resources.getString(R.string.app_name)

        // Validate fields.
        if (firstNameString.isEmpty()) {
            displayGeneralAlert(this, appName, "Please Enter Your First Name.")
            return
        }

        if (lastNameString.isEmpty()) {
            displayGeneralAlert(this, appName, "Please Enter Your Last Name.")
            return
        }

        // Both buttons are disabled so the user cannot save twice or leave while the request is
        // pending. The button text is cleared while the progress indicator is shown.
        updateButton?.isEnabled = false
        backButton?.isEnabled = false
        updateButton?.text = ""
        progressIndicator?.visibility = View.VISIBLE

        // Validate the email before saving.
        ValidationUtilities.validateEmail(emailString, EditProfileActivitySaveProfileClosure(this, appName, currentUser))
    }

    /**
     * Copies the edited strings and userData onto the current user object, then saves it in the
     * background. The result goes to the callback object.
     */
    internal fun saveUserDetails() {
        // Update user details.
        val currentUser = WebUtilities.getCurrentUser()
        currentUser?.put("firstName", firstNameString)
        currentUser?.put("lastName", lastNameString)
        // The username is set to the email, so the two always change together.
        currentUser?.put("username", emailString)
        currentUser?.put("email", emailString)
        currentUser?.put("data", userData)
        val appName = resources.getString(R.string.app_name)
        // When there is no current user, every put above is skipped and no save is started.
        currentUser?.saveInBackground(EditProfileActivitySaveUserDetailsClosure(this, currentUser, appName))
    }

    /**
     * Can be called from any thread, because the field write and the full list refresh are posted
     * to the UI thread. A null bitmap makes row 0 fall back to the initial letter.
     */
    private fun updateUserAvatar(image: Bitmap?) {
        // Update UI.
        runOnUiThread {
            profileImageData = image
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Passes a non-null file to the web upload with completionHandler wrapped in a callback
     * object. For a null file nothing happens, and completionHandler is never called.
     */
    internal fun uploadProfileImage(file: File?, completionHandler: (String?, String?) -> Unit) {
        file?.let { currentFile ->
            WebUtilities.uploadProfileImage(currentFile, EditProfileActivityUploadProfileImageClosure(completionHandler))
        }
    }

    /**
     * Shows a four-option dialog for the avatar: camera, gallery, remove or cancel.
     */
    internal fun changeProfileImage() {
        // Generate menu options.
        val items = arrayOf(
            resources.getString(R.string.edit_profile_select_take_photo),
            resources.getString(R.string.edit_profile_select_choose_photo),
            resources.getString(R.string.edit_profile_select_remove),
            resources.getString(R.string.general_cancel)
        )

        // Show menu options.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.edit_profile_select_title))
        // The branch is picked by comparing the tapped item's text with each resource string in
        // turn. If two of those strings were identical, the first matching branch would always
        // win.
        builder.setItems(items) { dialog, item ->
            when (items[item]) {
                resources.getString(R.string.edit_profile_select_take_photo) -> {
                    // Take a picture with the phones camera.
                    openCamera()
                }

                resources.getString(R.string.edit_profile_select_choose_photo) -> {
                    // Select a picture from the phones' photo gallery.
                    openGallery()
                }

                resources.getString(R.string.edit_profile_select_remove) -> {
                    // Remove the profile image.
                    removePicture()
                }

                resources.getString(R.string.general_cancel) -> {
                    // Dismiss the modal.
                    dialog.dismiss()
                }
            }
        }
        builder.show()
    }

    /**
     * Starts an image capture into a new app file. If the camera permission is missing, it only
     * requests it; onRequestPermissionsResult then repeats the capture steps once the permission
     * is granted.
     */
    private fun openCamera() {
        // Check camera permission.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST
            )
        } else {
            var photoFile: File? = null
            // If creating the file throws IOException, photoFile stays null and no camera is
            // launched, with nothing shown to the user.
            try {
                photoFile = ImageUtilities.createImageFile(this)
            } catch (err: IOException) {
            }
            photoFile?.also {
                // The authority string must match a FileProvider declared in the app manifest, or
                // getUriForFile throws. The URI is kept in the field because the camera result
                // carries no image location.
                photoURI = FileProvider.getUriForFile(
                    this,
                    "com.pelvirix.pelvirix.fileprovider",
                    it
                )
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(cameraIntent, REQUEST_CAMERA)
            }
        }
    }

    private fun openGallery() {
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(
                galleryIntent,
                resources.getString(R.string.edit_profile_select_choose_photo)
            ),
            REQUEST_GALLERY
        )
    }

    /**
     * Clears the avatar and marks it changed, so a removal counts as a picture change just like a
     * new photo.
     */
    private fun removePicture() {
        // Update UI.
        updateUserAvatar(null)
        profileImageChanged = true
    }

    /**
     * Copies an edited field into state by adapter position: 1 is the first name, 2 the last name,
     * 3 the email, and 4 onward are schema fields at index position - 4.
     */
    internal fun textFieldDidChange(field: EditText, position: Int) {
        // Sync field contents to local string.
        if (position == 1) {
            firstNameString = field.text.toString()
            // Child 0 is the first attached row. The initial letter is refreshed live only when
            // that row is the profile image holder.
            val view = recyclerView?.getChildAt(0)
            if (view != null) {
                val viewHolder = recyclerView?.findContainingViewHolder(view)
                if (viewHolder is ProfileImageViewHolder) {
                    if (!firstNameString.isEmpty()) {
                        viewHolder.initialLabel.text = firstNameString.first().uppercaseChar().toString()
                    } else {
                        // "S" is shown as the initial whenever the first name is empty, the same
                        // fallback the adapter uses.
                        viewHolder.initialLabel.text = "S"
                    }
                }
            }
        } else if (position == 2) {
            lastNameString = field.text.toString()
        } else if (position == 3) {
            emailString = field.text.toString()
        } else {
            // Read input model.
            val index = position - 4
            // Positions past the schema, such as the footer, are ignored.
            if (index < inputArray.size) {
                val inputField = inputArray[index]
                val type = inputField["type"] as String
                var referenceArray = inputField["ref"] as List<String>
                val value = field.text.toString()
                var array: ArrayList<String>? = null
                // For "array" fields the text is split on commas and each part trimmed, so "a, b
                // ,c" becomes ["a","b","c"]. An empty text gives a single empty string.
                if (type == "array") {
                    array = ArrayList(value.split(","))
                    for (i in array.indices) {
                        array[i] = array[i].trim()
                    }
                }
                // Walks or creates maps for every key but the last. For ref ["a","b","c"] this
                // makes userData["a"]["b"] exist and stops there. Any existing non-map value on
                // the path makes the cast throw.
                var currentNode = userData
                if (referenceArray.size > 1) {
                    for (i in 0..(referenceArray.size - 2)) {
                        val key = referenceArray[i]
                        if (currentNode[key] == null) {
                            currentNode[key] = HashMap<String, Any>()
                        }
                        currentNode = currentNode[key] as HashMap<String, Any>
                    }
                }
                if (array != null) {
                    currentNode[referenceArray.last()] = array
                } else {
                    currentNode[referenceArray.last()] = value
                }
                // Re-attaches each level to its parent, working upward. With ref ["a","b","c"] it
                // sets userData["a"]["b"] and then userData["a"], and ends with currentNode at the
                // root. The same map instances are put back in place.
                while (referenceArray.size > 1) {
                    referenceArray = referenceArray.dropLast(1)
                    var node = userData
                    if (referenceArray.size > 1) {
                        for (i in 0..(referenceArray.size - 2)) {
                            val key = referenceArray[i]
                            if (node[key] == null) {
                                node[key] = HashMap<String, Any>()
                            }
                            node = node[key] as HashMap<String, Any>
                        }
                    }
                    node[referenceArray.last()] = currentNode
                    currentNode = node
                }
                // After the loop currentNode is the root map, so userData becomes a shallow copy
                // of itself with the new value included. A one-key ref skips the loop and writes
                // straight into the root.
                userData = HashMap(currentNode)
            }
        }
    }

    /**
     * Stores the chosen option's id for a spinner row. position must be 4 or more, because it
     * indexes inputArray directly with no range check.
     */
    internal fun spinnerSelectionDidChange(position: Int, parent: AdapterView<*>?, view: View?, row: Int, id: Long) {
        // Load schema object for update.
        val inputField = inputArray[position - 4]

        // Generate new value.
        var itemValue = ""
        // Row 0 is the spinner's leading "Select an Option" entry and stores an empty string. Row
        // r maps to choices[r - 1]; for example, row 2 picks the second choice's id.
        if (row > 0) {
            val choiceArray = inputField["choices"] as? List<Map<String, Any>>
            if(choiceArray != null) {
                itemValue = choiceArray[row - 1]["id"] as String? ?: ""
            }
        }

        // Read input model.
        val type = inputField["type"] as String
        var referenceArray = inputField["ref"] as List<String>
        // Only "choice" fields are written. The key-path walk and the re-attaching match
        // textFieldDidChange.
        if (type == "choice") {
            var currentNode = userData
            if (referenceArray.size > 1) {
                for (i in 0..(referenceArray.size - 2)) {
                    val key = referenceArray[i]
                    if (currentNode[key] == null) {
                        currentNode[key] = HashMap<String, Any>()
                    }
                    currentNode = currentNode[key] as HashMap<String, Any>
                }
            }
            currentNode[referenceArray.last()] = itemValue
            while (referenceArray.size > 1) {
                referenceArray = referenceArray.dropLast(1)
                var node = userData
                if (referenceArray.size > 1) {
                    for (i in 0..(referenceArray.size - 2)) {
                        val key = referenceArray[i]
                        if (node[key] == null) {
                            node[key] = HashMap<String, Any>()
                        }
                        node = node[key] as HashMap<String, Any>
                    }
                }
                node[referenceArray.last()] = currentNode
                currentNode = node
            }
            userData = HashMap(currentNode)
        }
    }

    /**
     * Finishes through the base class, then plays a slide-out-to-the-right transition.
     */
    override fun back() {
        // Dismiss activity.
        super.back()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker leaves the avatar and
     * profileImageChanged as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The photo is decoded from photoURI with sampling and rotation applied. If the
            // activity was recreated, the URI comes from the saved state restored in onCreate.
            if (requestCode == REQUEST_CAMERA) {
                // The camera writes the photo to photoURI; most camera apps return no data intent.
                if (::photoURI.isInitialized) {
                    // Read photo from camera and return bitmap.
                    val bitmap = ImageUtilities.handleSamplingAndRotationBitmap(this@EditProfileActivity, photoURI)
                    updateUserAvatar(bitmap)
                    profileImageChanged = true
                }
            } else if (requestCode == REQUEST_GALLERY) {
                if (data != null) {
                    val uri = data.data
                    try {
                        // The picked image is decoded at full size from its content URI. An
                        // IOException is ignored, and the avatar stays unchanged.
                        val bitmap = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, uri)
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                        updateUserAvatar(bitmap)
                        profileImageChanged = true
                    } catch (err: IOException) {
                    }
                }
            }
        }
    }

    /**
     * Looks for CAMERA among the granted results. If it is found, it creates the file, stores
     * photoURI and launches the capture, repeating openCamera's granted branch. A denial does
     * nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            for ((i, permission) in permissions.withIndex()) {
                if (permission == Manifest.permission.CAMERA && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    var photoFile: File? = null
                    try {
                        photoFile = ImageUtilities.createImageFile(this@EditProfileActivity)
                    } catch (err: IOException) {
                    }
                    photoFile?.also {
                        photoURI = FileProvider.getUriForFile(
                            this,
                            "com.pelvirix.pelvirix.fileprovider",
                            it
                        )
                        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(cameraIntent, REQUEST_CAMERA)
                    }
                }
            }
        }
    }

    /**
     * Applies the named theme colors to the status bar, background, list, title, back button,
     * update button and progress indicator. It then refreshes every row so the view holders
     * re-apply their own colors.
     */
    override fun setupColorsForView() {
        // Setup super class and navigation bar colors.
        super.setupColorsForView()

        // Set app status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar color can only be set from Lollipop onward, so older devices skip it.
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }

        // Update background color.
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        // Set recycler view background.
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        // Set label color.
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

        // Set card background.
        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))

        // Set back button color.
        val backButtonDrawable = backButtonContainer?.background?.mutate()
        // mutate() is called first so the color filter applies to this drawable alone and not to
        // other drawables sharing its constant state.
        setColorFilter(backButtonDrawable, getColorWithName(this, "White"), null)

        // Set back icon color.
        val backIconDrawable = backIcon?.background?.mutate()
        setColorFilter(backIconDrawable, getColorWithName(this, "DarkGrey"), null)

        // Set update button background.
        updateButton?.setBackgroundColor(getColorWithName(this, "BrandPrimary"))

        // Set update button font color.
        updateButton?.setTextColor(getColorWithName(this, "White"))

        // Set progress indicator color.
        val progressIndicatorDrawable = progressIndicator?.indeterminateDrawable?.mutate()
        setColorFilter(progressIndicatorDrawable, getColorWithName(this, "White"), null)

        // Refresh the cells.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Builds rows from the activity's state. Row 0 is the avatar, rows 1–3 are name and email,
     * rows 4 to 3 + inputArray.size are schema fields, and the last row is the footer.
     */
    inner class RecyclerViewAdapter : BaseRecyclerViewAdapter(this@EditProfileActivity) {
        val activity = this@EditProfileActivity

        /**
         * View type ids that setupEnumerateView returns and onCreateViewHolder switches on.
         */
        private var PROFILE_IMAGE_VIEW = 0
        private val OPTION_VIEW = 1
        private val OPTION_VIEW_NUMERIC = 2
        private val OPTION_VIEW_SPINNER = 3
        private val FOOTER_VIEW = 4

        override fun getItemCount(): Int {
            // The sum comes to inputArray.size + 5. For example, 2 schema fields give 7 rows, with
            // the footer at position 6.
            return 3 + 1 + 1 + inputArray.size - 1 + 1
        }

        /**
         * Serves two modes. With enumerate true it only returns the view type for position.
         * Otherwise it binds holder and falls through to the final return of FOOTER_VIEW. The type
         * checks come before any binding in each branch, so enumeration never touches a null
         * holder.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if (position == 0) {
                if (enumerate) {
                    return PROFILE_IMAGE_VIEW
                }

                // Configure the profile image view.
                val profileImageViewHolder = holder as ProfileImageViewHolder
                profileImageViewHolder.setupColorsForView(this@EditProfileActivity)
                // The initial label always gets the uppercase first letter of the first name, or
                // "S" when it is empty. It becomes visible only when there is no bitmap.
                if (!firstNameString.isEmpty()) {
                    profileImageViewHolder.initialLabel.text = firstNameString.first().uppercaseChar().toString()
                } else {
                    profileImageViewHolder.initialLabel.text = "S"
                }
                if (profileImageData == null) {
                    profileImageViewHolder.profileImageView.setImageBitmap(null)
                    profileImageViewHolder.initialLabel.visibility = View.VISIBLE
                } else {
                    profileImageViewHolder.initialLabel.visibility = View.INVISIBLE
                    profileImageViewHolder.profileImageView.setImageBitmap(profileImageData)
                }
                // The edit button's tap is handled by a callback object bound to this adapter.
                profileImageViewHolder.editButton.setOnClickListener(EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure(this))
            } else if (position < 3 + 1 + inputArray.size) {
                // Shared with the text and action listeners.
                val fieldViewHolderReference = AtomicReference<FieldViewHolder?>(holder as? FieldViewHolder)
                // A holder that is not a FieldViewHolder yields null here. Only the branches that
                // set fields dereference it with !!, after the enumerate check.
                val fieldViewHolder = fieldViewHolderReference.get()
                fieldViewHolder?.setupColorsForView(this@EditProfileActivity)
                if (position == 1) {
                    if (enumerate) {
                        return OPTION_VIEW
                    }
                    fieldViewHolder!!.label.text = "First Name"
                    fieldViewHolder.setViewValue(firstNameString, position)
                    fieldViewHolder.updateFieldLabel(false)
                    fieldViewHolder.field.isEnabled = true
                    fieldViewHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                } else if (position == 2) {
                    if (enumerate) {
                        return OPTION_VIEW
                    }
                    fieldViewHolder!!.label.text = "Last Name"
                    fieldViewHolder.setViewValue(lastNameString, position)
                    fieldViewHolder.updateFieldLabel(false)
                    fieldViewHolder.field.isEnabled = true
                    fieldViewHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                } else if (position == 3) {
                    if (enumerate) {
                        return OPTION_VIEW
                    }
                    fieldViewHolder!!.label.text = "Email"
                    fieldViewHolder.setViewValue(emailString, position)
                    fieldViewHolder.updateFieldLabel(false)
                    fieldViewHolder.field.isEnabled = true
                    fieldViewHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                } else {
                    // index is the position within inputArray. Positions at or past its size bind
                    // nothing and return FOOTER_VIEW.
                    val index = position - 4
                    if (index < inputArray.size) {
                        val inputField = inputArray[index]
                        val prompt = inputField["prompt"] as? String
                        val type = inputField["type"] as String
                        val referenceArray = inputField["ref"] as List<*>

                        var node = userData
                        var value = ""
                        // Follows the ref keys through userData. A list value is joined with ", ",
                        // a string is taken as it is, and a map becomes the node for the next key.
                        // A missing key leaves the node unchanged. For example,
                        // {"a":{"b":["x","y"]}} with ref ["a","b"] shows "x, y".
                        for (key in referenceArray) {
                            val currentMap = node as Map<*, *>
                            if (currentMap[key] is List<*>) {
                                val items = currentMap[key] as List<*>
                                for (i in items.indices) {
                                    if (i != 0) {
                                        value += ", "
                                    }
                                    value += items[i]
                                }
                            } else if (currentMap[key] is String) {
                                value = currentMap[key] as String
                            } else if (currentMap[key] is Map<*, *>) {
                                node = currentMap[key] as HashMap<String, Any>
                            }
                        }

                        fieldViewHolder?.label?.text = prompt
                        // "number" fields get signed decimal numeric input, and "choice" fields
                        // get a spinner. Every other type, including "array", is a plain text row.
                        if (type == "number") {
                            if (enumerate) {
                                return OPTION_VIEW_NUMERIC
                            }
                            fieldViewHolder!!.setViewValue(value, position)
                            fieldViewHolder.updateFieldLabel(false)
                            fieldViewHolder.field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                            fieldViewHolder.field.isEnabled = true
                        } else if (type == "choice") {
                            if (enumerate) {
                                return OPTION_VIEW_SPINNER
                            }

                            val field = fieldViewHolder!!
                            var index = 0
                            var itemValue = ""
                            val array = inputField["choices"] as? List<Map<String, Any>>
                            if (array != null) {
                                for (j in array.indices) {
                                    val choice = array[j]
                                    val itemId = choice["id"] as? String
                                    // Finds the choice whose id equals the stored value. Its
                                    // display value is shown, and the spinner selects j + 1
                                    // because position 0 is the placeholder. For example, a match
                                    // at the second choice selects 2. With no match, index stays 0
                                    // and the text is empty.
                                    if (itemId?.equals(value) == true) {
                                        itemValue = choice["value"] as String
                                        index = j + 1
                                        break
                                    }
                                }

                                field.setViewValue(itemValue, position)
                                val spinnerAdapter = PropertySpinnerAdapter(this@EditProfileActivity, array, "Select an Option")
                                field.spinner.adapter = spinnerAdapter
                                // Passing false sets the selection without animation.
                                field.spinner.setSelection(index, false)
                                field.updateFieldLabel(false)
                            }
                            // The spinner listener gets a callback object that knows this row's
                            // position, and so can route to spinnerSelectionDidChange with it.
                            field.spinnerChangedListener = EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure2(this, position)
                        } else {
                            if (enumerate) {
                                return OPTION_VIEW
                            }
                            fieldViewHolder!!.setViewValue(value, position)
                            fieldViewHolder.updateFieldLabel(false)
                            fieldViewHolder.field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            fieldViewHolder.field.isEnabled = true
                        }
                    }
                }

                if (fieldViewHolder != null) {
                    // Both listeners are replaced on every bind, so a recycled holder reports
                    // edits for its current position. The holders are passed through the shared
                    // AtomicReference.
                    fieldViewHolder.textChangedListener = EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure3(this, fieldViewHolderReference, position)
                    fieldViewHolder.fieldActionListener = EditProfileActivityRecyclerViewAdapterSetupEnumerateViewClosure4(this, fieldViewHolderReference, position)
                }
            } else {
                return FOOTER_VIEW
            }
            // Reached after binding any row, and when enumerating positions past the schema, so
            // those rows are typed as the footer.
            return FOOTER_VIEW
        }

        /**
         * Every field-based type inflates the same list_item_field layout. They differ only in the
         * two flags passed to FieldViewHolder. Any view type it does not recognise becomes a
         * footer.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            // Generate view.
            var viewHolder: RecyclerView.ViewHolder
            if (viewType == PROFILE_IMAGE_VIEW) {
                // Inflate profile image layout.
                val view = layoutInflater.inflate(R.layout.list_item_profile_image, parent, false)
                viewHolder = ProfileImageViewHolder(view)
            } else if (viewType == OPTION_VIEW) {
                // Inflate standard option layout.
                val view = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@EditProfileActivity, false, false)
            } else if (viewType == OPTION_VIEW_NUMERIC) {
                // Inflate numeric option layout.
                val view = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@EditProfileActivity, false, true)
            } else if (viewType == OPTION_VIEW_SPINNER) {
                // Inflate spinner option layout.
                val view = layoutInflater.inflate(R.layout.list_item_field, parent, false)
                viewHolder = FieldViewHolder(view, this@EditProfileActivity, true, false)
            } else {
                // Inflate footer layout.
                val view = layoutInflater.inflate(R.layout.list_item_options_footer_medium, parent, false)
                viewHolder = FooterViewHolder(view)
            }

            // Return view subclass.
            return viewHolder
        }
    }
}
