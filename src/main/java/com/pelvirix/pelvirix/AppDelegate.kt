/*
 * Holds application-wide state. At process start it records itself as the shared instance, sets
 * the environment and crash-reporting flags, runs server, platform and notification setup, then
 * applies the stored dark-mode choice. Other code reaches it through AppDelegate.instance. It
 * keeps two kinds of state: values persisted in the "userdefaults" preferences file (the
 * configuration sections, the anonymous flag, the permission and update flags, and the dark-mode
 * option), and values held only in fields for the life of the process (auth statuses,
 * organizations, last scanned asset, demo parameters and user role). The configuration is written
 * by setConfiguration, directly or through setDemoParameters, read back by getConfiguration and
 * removed by destroyConfiguration.
 */
package com.pelvirix.pelvirix

import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.parse.ParseObject
import com.pelvirix.pelvirix.utilities.NotificationUtilities
import com.pelvirix.pelvirix.utilities.WebUtilities

class AppDelegate: MultiDexApplication() {

    /**
     * Maps each auth step name to a status string; it lives only in memory, so it is empty again
     * after the process restarts.
     */
    private val statusForAuth : HashMap<String, Any?> = HashMap()
    /**
     * Demo parameter map; it is non-null only between setDemoParameters and destroyDemoParameters.
     */
    private var demoObject : Map<String, Any>? = null
    private var lastScannedIdentifier : String? = null
    /**
     * Organization maps for levels 0, 1 and 2 of setUserOrganization, held in memory only and not
     * persisted.
     */
    private var organization : Map<String, String>? = null
    private var parentOrganization : Map<String, String>? = null
    private var parentParentOrganization : Map<String, String>? = null
    /**
     * Null until setPlatformOrganizations runs; getPlatformOrganizations turns null into an empty
     * list.
     */
    private var platformOrganizations: List<Map<String, Any>>? = null

    // Anonymous users always get the standard role
    var userRole: String? = null
        get() = if (this.isAnonymous()) { "standard" } else { field }
        set(newValue) { field = newValue }


    companion object {
        /**
         * Set to PRODUCTION in onCreate and null before that.
         */
        var environment : Environment.EnvironmentIdentifier? = null
        // Toggle whether crash reporting is enabled
        var enableCrashReporting = false
        // Toggle between the two platform schema display options
        var displayPlatformSchemaOption1 = false
        var displayPlatformSchemaOption2 = false

        /**
         * Assigned first in onCreate. Because it is lateinit, reading it earlier throws
         * UninitializedPropertyAccessException, and getSharedPreferences goes through it.
         */
        lateinit var instance: AppDelegate
            private set
    }

    override fun onCreate() {
        // The steps below run in order. Instance is set first, so any code reached through
        // AppDelegate.instance during the setup calls finds it assigned. enableCrashReporting is
        // set to true before its value is handed to Crashlytics.
        super.onCreate()

        // Application context
        instance = this
        // Assemble the environment for PelviRix
        environment = Environment.EnvironmentIdentifier.PRODUCTION

        // Enable the crash reporting
        enableCrashReporting = true

        // Initialize server configuration
        WebUtilities.configureServer(this)

        // Enable Firebase Crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enableCrashReporting)

        // Initialize Parse configuration
        WebUtilities.initializePlatform(this)

        // Update the notification installation
        NotificationUtilities.updateNotificationInstallation(null)

        // Enable DayNight Dark mode settings
        when (darkModeSetting()) {
            "automatic" -> {
                // FOLLOW_SYSTEM matches how isDarkMode treats "automatic"; a stored value other
                // than the three listed leaves the default night mode untouched.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    // Access the userdefaults 
    fun getSharedPreferences(): SharedPreferences {
        // No-argument overload of Context.getSharedPreferences that always opens the private
        // "userdefaults" file through instance, so every persisted value in this class shares that
        // one file.
        return instance.getSharedPreferences("userdefaults", MODE_PRIVATE)
    }

    //--------------------------------------
    // System Properties
    //--------------------------------------

    // Store the status of the authentication process
    fun setStatusForAuth(auth: String, value: String?) {
        // A null value is stored as null, which getStatusForAuth then reports as "complete".
        statusForAuth[auth] = value
    }

    // Get the authentication status
    fun getStatusForAuth(auth: String) : String {
        // Missing keys and null values both read as "complete"; e.g. after
        // setStatusForAuth("login", "pending") this returns "pending", and for a key never set it
        // returns "complete".
        return statusForAuth[auth] as? String ?: "complete"
    }

    //--------------------------------------
    // Application Configuration
    //--------------------------------------

    // Set the application configuration if exist
    fun setConfiguration(config: ParseObject) {
        // Each section is taken only if its value is a Map. The cast checks the Map type but not
        // its key or value types, so an absent section or one of another type yields null here.
        val general = config.get("general") as? Map<String, Any>
        val scan = config.get("scan") as? Map<String, Any>
        val search = config.get("search") as? Map<String, Any>
        val display = config.get("display") as? Map<String, Any>
        val input = config.get("input") as? Map<String, Any>
        val features = config.get("features") as? Map<String, Any>

        // Sections fall back to their defaults one by one, so all six keys are always written;
        // e.g. a config holding only "scan" stores its scan map plus the five default sections.
        val finalGeneralConfig = general ?: Constants.defaultGeneralConfiguration
        val finalScanConfig = scan ?: Constants.defaultScanConfiguration
        val finalSearchConfig = search ?: Constants.defaultSearchConfiguration
        val finalDisplayConfig = display ?: Constants.defaultDisplayConfiguration
        val finalInputConfig = input ?: Constants.defaultInputConfiguration
        val finalFeaturesConfig = features ?: Constants.defaultFeaturesConfiguration

        // All six strings go through one editor, and apply() updates the in-memory preferences at
        // once while writing to disk in the background.
        val editor = getSharedPreferences().edit()
        val gson = Gson()

        editor.putString("general_configuration", gson.toJson(finalGeneralConfig))
        editor.putString("scan_configuration", gson.toJson(finalScanConfig))
        editor.putString("search_configuration", gson.toJson(finalSearchConfig))
        editor.putString("display_configuration", gson.toJson(finalDisplayConfig))
        editor.putString("input_configuration", gson.toJson(finalInputConfig))
        editor.putString("features_configuration", gson.toJson(finalFeaturesConfig))
        editor.apply()
    }

    // Get the application configuration if exist
    fun getConfiguration(): Map<String, Map<String, Any>>? {
        val sharedPreferences = getSharedPreferences()

        val generalJson = sharedPreferences.getString("general_configuration", null)
        val scanJson = sharedPreferences.getString("scan_configuration", null)
        val searchJson = sharedPreferences.getString("search_configuration", null)
        val displayJson = sharedPreferences.getString("display_configuration", null)
        val inputJson = sharedPreferences.getString("input_configuration", null)
        val featuresJson = sharedPreferences.getString("features_configuration", null)

        // The result is null unless all six keys exist, as after destroyConfiguration;
        // setConfiguration always writes all six together.
        if (generalJson != null && scanJson != null && searchJson != null && displayJson != null && inputJson != null && featuresJson != null) {
            val gson = Gson()
            // Gson reads untyped JSON numbers into a Map<String, Any> as Double, so a value stored
            // as 3 comes back as 3.0 and callers must cast accordingly.
            val mapType = object : TypeToken<Map<String, Any>>() {}.type

            val general: Map<String, Any> = gson.fromJson(generalJson, mapType)
            val scan: Map<String, Any> = gson.fromJson(scanJson, mapType)
            val search: Map<String, Any> = gson.fromJson(searchJson, mapType)
            val display: Map<String, Any> = gson.fromJson(displayJson, mapType)
            val input: Map<String, Any> = gson.fromJson(inputJson, mapType)
            val features: Map<String, Any> = gson.fromJson(featuresJson, mapType)

            return mapOf(
                "general" to general, "scan" to scan, "search" to search,
                "display" to display, "input" to input, "features" to features)
        } else {
            return null
        }
    }

    /**
     * Removes the six configuration keys plus shouldUpdateUserInfo, so getConfiguration returns
     * null afterwards until setConfiguration runs again.
     */
    fun destroyConfiguration() {
        getSharedPreferences().edit().apply {
            remove("general_configuration")
            remove("scan_configuration")
            remove("search_configuration")
            remove("display_configuration")
            remove("input_configuration")
            remove("features_configuration")
            remove("shouldUpdateUserInfo")
            apply()
        }
    }

    //--------------------------------------
    // Anonymous Access
    //--------------------------------------

    // Set the anonymous access state so the app knows to show/hide user information
    fun setAnonymousState(state: Boolean) {
        val editor = getSharedPreferences().edit()
        editor.putBoolean("isAnonymous", state)
        editor.apply()
    }

    fun isAnonymous(): Boolean {
        // Defaults to true when never set, so userRole reads "standard" until
        // setAnonymousState(false) is called.
        return getSharedPreferences().getBoolean("isAnonymous", true)
    }

    //--------------------------------------
    // Push Notifications
    //--------------------------------------

    // Did request notification permissions
    fun didRequestNotificationPermissions(): Boolean {
        // False until setDidRequestNotificationPermissions(true) has been stored.
        return getSharedPreferences().getBoolean("didRequestNotificationPermissions", false)
    }

    fun setDidRequestNotificationPermissions(didRequest: Boolean) {
        val editor = getSharedPreferences().edit()
        editor.putBoolean("didRequestNotificationPermissions", didRequest)
        editor.apply()
    }

    //--------------------------------------
    // Appearance Settings
    //--------------------------------------

    // Dark mode setting
    fun darkModeSetting(): String? {
        // Defaults to "automatic", which onCreate maps to following the system and isDarkMode
        // treats the same way.
        return getSharedPreferences().getString("darkModeSetting","automatic")
    }

    /**
     * Only stores the option. isDarkMode reads it on each call, while onCreate applies it to
     * AppCompatDelegate at process start.
     */
    fun setDarkModeSetting(option: String) {
        val editor = getSharedPreferences().edit()
        editor.putString("darkModeSetting", option)
        editor.apply()
    }

    //--------------------------------------
    // Update Process
    //--------------------------------------

    fun setShouldUpdateUserInfo(state: Boolean) {
        val editor = getSharedPreferences().edit()
        editor.putBoolean("shouldUpdateUserInfo", state)
        editor.apply()
    }

    fun shouldUpdateUserInfo(): Boolean {
        // Defaults to false; destroyConfiguration also clears this key.
        return getSharedPreferences().getBoolean("shouldUpdateUserInfo", false)
    }

    fun setShouldUpdateAssetLibrary(state: Boolean) {
        val editor = getSharedPreferences().edit()
        editor.putBoolean("shouldUpdateAssetLibrary", state)
        editor.apply()
    }

    fun shouldUpdateAssetLibrary(): Boolean {
        return getSharedPreferences().getBoolean("shouldUpdateAssetLibrary", false)
    }

    fun setShouldRemoveRowAssetLibrary(row: Int) {
        val editor = getSharedPreferences().edit()
        editor.putInt("shouldRemoveRowAssetLibrary", row)
        editor.apply()
    }

    fun shouldRemoveRowAssetLibrary(): Int {
        // -1 is returned when no row has been stored.
        return getSharedPreferences().getInt("shouldRemoveRowAssetLibrary", -1)
    }

    //--------------------------------------
    // Organization Handlers
    //--------------------------------------

    // Set and get the user organization information
    // Note: Level 0 means organization, 1 parent organization and 2 parent of the parent organization.
    fun setUserOrganization(organization: Map<String, String>?, level: Int) {
        // Levels other than 0, 1 and 2 match no branch and are ignored; passing null clears that
        // level.
        when (level) {
            0 -> this.organization = organization
            1 -> this.parentOrganization = organization
            2 -> this.parentParentOrganization = organization
        }
    }

    fun getUserOrganizations(): Map<String, Map<String, String>?> {
        // Always holds all three keys, with a null value for any level that is not set.
        return mapOf("organization" to this.organization,
            "parent" to this.parentOrganization,
            "parentParent" to this.parentParentOrganization)
    }

    fun setPlatformOrganizations(organizations: List<Map<String, Any>>) {
        this.platformOrganizations = organizations
    }

    fun getPlatformOrganizations(): List<Map<String, Any>> {
        return this.platformOrganizations ?: emptyList()
    }

    //--------------------------------------
    // Past Asset Information
    //--------------------------------------

    // Set and get the asset information
    fun setLastScannedAsset(assetId : String?) {
        this.lastScannedIdentifier = assetId
    }

    fun getLastScannedAsset() : String? {
        return this.lastScannedIdentifier
    }

    //--------------------------------------
    // Destroy user information
    //--------------------------------------

    // Destroy all user information
    fun destroyUserParameters() {
        // Clears these in-memory user fields and leaves persisted preferences as they are.
        // Assigning userRole goes through its setter, but the getter still returns "standard"
        // while the anonymous flag is true.
        this.organization = null
        this.parentOrganization = null
        this.lastScannedIdentifier = null
        this.userRole = null
    }

    //--------------------------------------
    // Demo
    //--------------------------------------

    // Set the demo parameters dictionary
    fun setDemoParameters(demoParameters : Map<String, Any>) {
        // Store the dictionary in memory for use by the application
        this.demoObject = demoParameters

        // Set the application configuration if needed
        setConfiguration(demoParameters["configuration"] as ParseObject)
    }

    // Get the demo parameters dictionary if it's available
    fun getDemoParameters() : Map<String, Any>? {
        // Null unless setDemoParameters has run since the last destroyDemoParameters.
        return this.demoObject
    }

    // Destroy the demo parameters dictionary and the configuration
    fun destroyDemoParameters() {
        // Destroy the parameters to disable the demonstration mode
        this.demoObject = null

        // Destroy the application configuration
        destroyConfiguration()
    }

}
