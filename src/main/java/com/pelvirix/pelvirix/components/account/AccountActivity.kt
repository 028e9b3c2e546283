/*
 * Shows the signed-in user's account screen: a header with name, email, organization, profile
 * fields, parent organizations, role and avatar, above a list of eight option rows and a footer.
 * onCreate binds the views, fills the header through updateUserInfo, registers the avatar receiver
 * and starts the download through fetchUserAvatar, then shows whatever avatar is cached. onResume
 * repeats the info and avatar refresh only while the AppDelegate update flag is set. Avatar
 * broadcasts redraw from the image cache, and each row click is routed by handleOnClick to a web
 * page, another activity or the sign-out dialog.
 */
package com.pelvirix.pelvirix.components.account

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.parse.ParseUser
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.entry.RouterActivity
import com.pelvirix.pelvirix.components.general.WebActivity
import com.pelvirix.pelvirix.components.settings.SettingsActivity
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.components.shared.BaseRecyclerViewAdapter
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.FooterViewHolder
import com.pelvirix.pelvirix.views.OptionViewHolder
import com.pelvirix.pelvirix.downloadProfileImage
import com.pelvirix.pelvirix.getAppVersionName
import com.pelvirix.pelvirix.getCachedProfileImage
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.removeCachedProfilePhoto
import com.pelvirix.pelvirix.setColorFilter

class AccountActivity : BaseActivity(), View.OnClickListener{

    /**
     * Null until onCreate builds it, so the notifyDataSetChanged in setupColorsForView does
     * nothing before that point.
     */
    private var adapter: RecyclerViewAdapter? = null
    private var navigationBar: LinearLayout? = null
    private var profileHolder: ConstraintLayout? = null
    private var backButtonContainer: CardView? = null
    private var roleContainer: RelativeLayout? = null
    private var profileImageBg: CardView? = null
    private var profileImageView: ImageView? = null
    private var titleLabel: TextView? = null
    private var roleLabel: TextView? = null
    private var initialLabel: TextView? = null
    private var nameLabel: TextView? = null
    private var emailLabel: TextView? = null
    private var organizationLabel: TextView? = null
    private var dataLabel: TextView? = null
    private var backButton: Button? = null
    private var backIcon: View? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        // bgView is not declared in this class; it is assigned here so setupColorsForView can tint
        // it with the other views.
        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        profileHolder = findViewById(R.id.profile_holder)
        backButtonContainer = findViewById(R.id.close_button_container)
        roleContainer = findViewById(R.id.role_container)
        profileImageBg = findViewById(R.id.profile_image_bg)
        profileImageView = findViewById(R.id.profile_image_view)
        titleLabel = findViewById(R.id.title_label)
        roleLabel = findViewById(R.id.role_label)
        initialLabel = findViewById(R.id.initial_label)
        nameLabel = findViewById(R.id.name_label)
        emailLabel = findViewById(R.id.email_label)
        organizationLabel = findViewById(R.id.organization_label)
        dataLabel = findViewById(R.id.data_label)
        backButton = findViewById(R.id.close_button)
        backIcon = findViewById(R.id.close_icon)
        recyclerView = findViewById(R.id.recycler_view)

        backButton?.setOnClickListener(this)

        // Clears every header label first, so if updateUserInfo returns early for lack of
        // configuration or user, no placeholder text from the layout stays visible.
        nameLabel?.text = ""
        emailLabel?.text = ""
        organizationLabel?.text = ""
        dataLabel?.text = ""
        initialLabel?.text = ""
        roleLabel?.text = ""

        // fetchUserAvatar registers the receiver before it starts the download and already ends
        // with an updateUserAvatar call, so the call after it is a second redraw from the same
        // cache.
        updateUserInfo()
        fetchUserAvatar()
        updateUserAvatar()

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager

        adapter = RecyclerViewAdapter()
        recyclerView?.adapter = adapter

    }

    /**
     * The flag is cleared before the refresh, so each time it is set the header and avatar are
     * rebuilt once; fetchUserAvatar redraws the avatar itself, which is why updateUserAvatar is
     * not called here.
     */
    override fun onResume() {
        super.onResume()
        if (AppDelegate.instance.shouldUpdateUserInfo()) {
            AppDelegate.instance.setShouldUpdateUserInfo(false)
            updateUserInfo()
            fetchUserAvatar()
        }
    }

    /**
     * Unregistering is wrapped in try so any exception from it is only printed and does not
     * interrupt destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(avatarDidUpdateReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button->{
                back()
            }
        }
    }

    /**
     * Both the configuration and a current user are required; if either is missing the method
     * returns before touching any label. Names combine as firstName, a space and lastName: "Ana"
     * and "Ng" give "Ana Ng", no firstName gives "Ng", and a null lastName leaves only the first
     * name.
     */
    private fun updateUserInfo(){
        val configuration = AppDelegate.instance.getConfiguration() ?: return
        val currentUser = WebUtilities.getCurrentUser() ?: return

        val email = currentUser["email"] as? String ?: ""
        var name = currentUser["firstName"] as? String ?: ""
        val lastName = currentUser["lastName"] as? String
        if (lastName != null) {
            if (name.isNotEmpty()) {
                name += " "
            }
            name += lastName
        }

        // The initial comes from the name if there is one, otherwise from the email; when both are
        // empty the label keeps its earlier text.
        if (name.isNotEmpty()) {
            initialLabel?.text = name[0].uppercaseChar().toString()
        }else if(email.isNotEmpty()){
            initialLabel?.text = email[0].uppercaseChar().toString()
        }

        nameLabel?.text = name
        emailLabel?.text = email

        val userOrganizations = AppDelegate.instance.getUserOrganizations()
        val organization = userOrganizations["organization"]
        if(organization != null){
            organizationLabel?.text = organization["name"]
        }

        // Reset before appending, because updateUserInfo runs again from onResume and would
        // otherwise repeat every line.
        dataLabel?.text = ""

        // The configuration path display, user_schema, fields gives a list of field definitions;
        // each one is looked up in the user's "data" map by its "id".
        val display = configuration["display"]
        val userSchema = display?.get("user_schema") as? Map<*, *>
        val currentFields = userSchema?.get("fields") as? List<*>

        if (currentFields != null && currentFields.size > 0) {
            for (field in currentFields) {
                // Each entry must be a map holding a String "type"; otherwise these casts throw
                // and the rest of the header is not filled.
                field as Map<String, Any?>
                val type = field["type"] as String
                // A choice field stores a choice id in the user data; the loop shows that choice's
                // "value". With data {grade: "g2"} and choices g1 "First" and g2 "Second" the
                // result is "Second". The loop does not break, so if ids repeat, the last match
                // wins.
                val fieldValue: String = if (type == "choice") {
                    val choices = field["choices"] as? List<*>
                    if (choices != null) {
                        val data = currentUser["data"] as? Map<*, *>

                        val key = data?.get(field["id"]) as? String
                        if (key != null) {
                            var foundValue = ""
                            for (i in choices.indices) {
                                val choice = choices[i] as Map<*, *>
                                if (choice["id"] == key) {
                                    foundValue = choice["value"] as String
                                }
                            }
                            foundValue
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                } else {
                    // Any other field shows its data value directly; a missing or non-String value
                    // becomes "".
                    val data = currentUser["data"] as? Map<*, *>

                    data?.get(field["id"]) as? String ?: ""
                }
                // Empty values are skipped and each shown value ends with a newline, so two fields
                // "A" and "B" give "A\nB\n".
                if (fieldValue != "") {
                    val newDataLabelValue = dataLabel?.text.toString() + fieldValue + "\n"
                    dataLabel?.text = newDataLabelValue
                }
            }
        }

        // Parent names follow the field lines: fields "A\n", parent "P" and parentParent "Q"
        // produce "A\nP\nQ". The parent needs no leading newline because each field line already
        // ends in one.
        val parentOrganization = userOrganizations["parent"]
        val parentParentOrganization = userOrganizations["parentParent"]

        if (parentOrganization != null) {
            dataLabel?.text = dataLabel?.text.toString() + parentOrganization["name"]
        }

        if (parentParentOrganization != null) {
            dataLabel?.text = dataLabel?.text.toString() + "\n" + parentParentOrganization["name"]
        }

        // The role key is mapped to a display name through general.role_names in the
        // configuration; a key with no String entry sets the label text to null.
        val roleString = AppDelegate.instance.userRole
        if (roleString != null) {
            val general = configuration["general"]
            val roleNames = general?.get("role_names") as? Map<*, *>
            if (roleNames != null) {
                roleLabel?.text = roleNames[roleString] as? String
            }
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it or pressing back, so one of the two
     * buttons has to be chosen.
     */
    private fun logout() {
        val alertDialog = AlertDialog.Builder(this).setCancelable(false)
        val appName = resources.getString(R.string.app_name)
        alertDialog.setTitle(appName)
        alertDialog.setMessage("Are You Sure You Want To Sign Out Of $appName?")
        // Whatever argument logoutCurrentUser passes to its callback is ignored; RouterActivity is
        // started with CLEAR_TASK and NEW_TASK, which removes this activity and the rest of the
        // task so back cannot return to the account screens.
        alertDialog.setPositiveButton("Sign Out") { _: DialogInterface?, _: Int ->
            WebUtilities.logoutCurrentUser(this@AccountActivity) { _ ->
                val intent = Intent(applicationContext, RouterActivity::class.java)
                // set the new task and clear flags
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                overridePendingTransition(R.anim.no_animation, R.anim.fade_out)
            }
        }

        alertDialog.setNegativeButton("Cancel") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        val alert = alertDialog.create()
        alert.show()

    }

    /**
     * Registered for Constants.updateUserAvatarNotification in fetchUserAvatar and unregistered in
     * onDestroy; it only redraws from the cache and never downloads.
     */
    private val avatarDidUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateUserAvatar()
        }
    }

    /**
     * Runs through runOnUiThread so it can be called from any thread; on the main thread it runs
     * at once. INVISIBLE keeps the initial's layout space while the bitmap covers it, and clearing
     * the bitmap brings the initial back.
     */
    private fun updateUserAvatar(){
        runOnUiThread {
            val profileImage = getCachedProfileImage(this@AccountActivity)
            if(profileImage != null){
                initialLabel?.visibility = View.INVISIBLE
                profileImageView?.setImageBitmap(profileImage)
            }else{
                profileImageView?.setImageBitmap(null)
                initialLabel?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Every call registers the receiver again, including the calls from onResume. Registering
     * before downloadProfileImage means a completion broadcast cannot arrive before something is
     * listening.
     */
    private fun fetchUserAvatar(){
        LocalBroadcastManager.getInstance(this).registerReceiver(
                avatarDidUpdateReceiver, IntentFilter(Constants.updateUserAvatarNotification))
        val currentUser: ParseUser? = WebUtilities.getCurrentUser()
        // Without a user or a profileImageUrl the cached photo is removed, so an earlier user's
        // avatar is not shown.
        if(currentUser == null){
            removeCachedProfilePhoto(this)
        }else{
            val path = currentUser.getString("profileImageUrl")
            if(path == null || path.isEmpty()) {
                removeCachedProfilePhoto(this)
            }else {
                var pathUrl = path
                // A path that begins with "//" and has no scheme gets "https:" prepended before it
                // is downloaded.
                if(path.startsWith("//")) {
                    pathUrl = "https:" + path
                }
                downloadProfileImage(this, pathUrl)
            }

        }
        // Redraws at once from whatever the cache holds now, which is the cleared state or the
        // previous image until the download's broadcast triggers another redraw.
        updateUserAvatar()
    }

    override fun back() {
        super.back()
        // The slide-down exit replaces the default transition after the base back handling.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()
        // Setting statusBarColor requires API 21, so older devices keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColorWithName(this, "TableBackground")
        }
        bgView?.setBackgroundColor(getColorWithName(this, "TableBackground"))
        recyclerView?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        profileHolder?.setBackgroundColor(getColorWithName(this, "TableBackground"))

        profileImageView?.setBackgroundColor(getColorWithName(this, "PrimaryDecoration"))

        profileImageBg?.setCardBackgroundColor(getColorWithName(this, "PrimaryDecoration"))

        // mutate() gives the view its own drawable, so the color filter does not tint other views
        // that share the same drawable state.
        val roleContainerBackground = roleContainer?.background?.mutate()
        setColorFilter(roleContainerBackground, getColorWithName(this, "Yellow"), null)
        val profileImageBgBackground = profileImageBg?.background?.mutate()
        setColorFilter(profileImageBgBackground, getColorWithName(this, "PrimaryDecoration"), null)

        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        roleLabel?.setTextColor(getColorWithName(this, "PrimaryBackground"))
        initialLabel?.setTextColor(getColorWithName(this, "BrandPrimary"))
        nameLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emailLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        organizationLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        dataLabel?.setTextColor(getColorWithName(this, "SecondaryText"))

        backButtonContainer?.setCardBackgroundColor(getColorWithName(this, "White"))
        val backButtonBackground = backButtonContainer?.background?.mutate()
        setColorFilter(backButtonBackground, getColorWithName(this, "White"), null)
        val backIconBg = backIcon?.background?.mutate()
        setColorFilter(backIconBg, getColorWithName(this, "DarkGrey"), null)

        // Rebinding the rows lets each OptionViewHolder apply its own colors again through
        // setupColorsForView.
        adapter?.notifyDataSetChanged()
    }

    /**
     * The row order here must match handleOnClick: positions 0 to 7 are options and position 8 is
     * the footer, so adding a row means changing getItemCount, the when in setupEnumerateView, and
     * handleOnClick together.
     */
    inner class RecyclerViewAdapter: BaseRecyclerViewAdapter(this@AccountActivity) {
        private var OPTION_VIEW = 0
        private val FOOTER_VIEW = 1

        override fun getItemCount(): Int {
            return 9
        }

        /**
         * Called in two modes: with enumerate true it only reports OPTION_VIEW for an option
         * position without touching the holder; otherwise it binds the holder. The last position
         * is never bound and only reports FOOTER_VIEW.
         */
        override fun setupEnumerateView(holder: RecyclerView.ViewHolder?, position: Int, enumerate: Boolean): Int {
            if(position < getItemCount() - 1) {
                if (enumerate) {
                    return OPTION_VIEW
                }

                val optionViewHolder = holder as OptionViewHolder
                // The listener is set on every bind with the current position, so a recycled
                // holder always dispatches the row it is showing.
                optionViewHolder.bgView.setOnClickListener{
                    handleOnClick(position)
                }

                optionViewHolder.setupColorsForView(this@AccountActivity)
                // The shared option layout has a check icon, but none of these rows ever shows it.
                optionViewHolder.checkIcon.visibility = View.GONE
                when (position) {
                    0->{
                        val organizationName = resources.getString(R.string.organization_name)
                        optionViewHolder.primaryLabel.text = "About $organizationName"
                        // Only the first row has a detail; the others are set to "" so a recycled
                        // holder does not keep the version text.
                        optionViewHolder.detailLabel.text = getAppVersionName(this@AccountActivity)
                    }
                    1->{
                        optionViewHolder.primaryLabel.text = "Support"
                        optionViewHolder.detailLabel.text = ""
                    }
                    2->{
                        optionViewHolder.primaryLabel.text = "Edit Profile"
                        optionViewHolder.detailLabel.text = ""
                    }
                    3->{
                        optionViewHolder.primaryLabel.text = "Change Password"
                        optionViewHolder.detailLabel.text = ""
                    }
                    4->{
                        optionViewHolder.primaryLabel.text = "Settings"
                        optionViewHolder.detailLabel.text = ""
                    }
                    5->{
                        optionViewHolder.primaryLabel.text = "Terms of Service"
                        optionViewHolder.detailLabel.text = ""
                    }
                    6->{
                        optionViewHolder.primaryLabel.text = "Privacy Policy"
                        optionViewHolder.detailLabel.text = ""
                    }
                    7->{
                        optionViewHolder.primaryLabel.text = "Sign Out"
                        optionViewHolder.detailLabel.text = ""
                    }
                }
            }
            return FOOTER_VIEW
        }

        /**
         * Rows 0, 1, 5 and 6 open WebActivity with a "target_url" extra read from string resources
         * and slide up; rows 2, 3 and 4 push an activity sideways; row 7 asks for sign-out
         * confirmation. Any other row, such as the footer, does nothing.
         */
        fun handleOnClick(row: Int){
            when(row){
                0->{
                    val infoIntent = Intent(applicationContext, WebActivity::class.java)
                    val targetUrl = resources.getString(R.string.home_url)
                    infoIntent.putExtra("target_url", targetUrl)
                    startActivity(infoIntent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
                1->{
                    val supportIntent = Intent(applicationContext, WebActivity::class.java)
                    val targetUrl = resources.getString(R.string.support_url)
                    supportIntent.putExtra("target_url", targetUrl)
                    startActivity(supportIntent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
                2->{
                    val editProfileIntent = Intent(applicationContext, EditProfileActivity::class.java)
                    startActivity(editProfileIntent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                3->{
                    val changePasswordIntent = Intent(applicationContext, ChangePasswordActivity::class.java)
                    startActivity(changePasswordIntent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                4->{
                    val settingsIntent = Intent(applicationContext, SettingsActivity::class.java)
                    startActivity(settingsIntent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                5->{
                    val termsIntent = Intent(applicationContext, WebActivity::class.java)
                    val targetUrl = resources.getString(R.string.terms_url)
                    termsIntent.putExtra("target_url", targetUrl)
                    startActivity(termsIntent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
                6->{
                    val privacyIntent = Intent(applicationContext, WebActivity::class.java)
                    val targetUrl = resources.getString(R.string.privacy_url)
                    privacyIntent.putExtra("target_url", targetUrl)
                    startActivity(privacyIntent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
                7->{
                    logout()
                }
            }
        }

        /**
         * Any view type other than OPTION_VIEW gets the footer layout, so FOOTER_VIEW is never
         * compared directly.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)

            val viewHolder: RecyclerView.ViewHolder
            if(viewType == OPTION_VIEW){
                val view = inflater.inflate(R.layout.list_item_settings_option, parent, false)
                viewHolder = OptionViewHolder(view)
            }else{
                val view = inflater.inflate(R.layout.list_item_options_footer, parent, false)
                viewHolder = FooterViewHolder(view)
            }
            return viewHolder
        }

    }
}
