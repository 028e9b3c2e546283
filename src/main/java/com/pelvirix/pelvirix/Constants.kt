/*
 * Collects app-wide fixed values in one singleton: activity result codes, notification name
 * strings, validation patterns, timing delays, image file names, a payment flow ID and nested
 * default configuration maps. Everything is a compile-time constant except the configuration maps,
 * which are read-only Map<String, Any> trees whose leaves are strings, booleans, lists, arrays or
 * empty maps.
 */
package com.pelvirix.pelvirix

object Constants {
    // Activity result codes
    const val ACTIVITY_RESULT_OK = 1122
    /**
     * Both codes are positive and one apart, so neither collides with the platform's RESULT_OK
     * (-1) or RESULT_CANCELED (0).
     */
    const val ACTIVITY_RESULT_ERROR = 1123
    
    // Notification constants
    const val darkModeDidChange = "darkModeDidChange"
    /**
     * Each notification name's string value is identical to its constant name, so the two cannot
     * drift apart when read or logged.
     */
    const val activityDarkModeDidChange = "activityDarkModeDidChange"
    const val notificationDidArrive = "notificationDidArrive"
    const val shouldFinishActiveActivity = "shouldFinishActiveActivity"
    const val updateUserAvatarNotification = "updateUserAvatarNotification"
    const val updatePlatformPostInitializeNotification = "updatePlatformPostInitializeNotification"
    
    // Regex patterns
    const val emailRegex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"
    /**
     * Anchored; the three lookaheads require at least one digit, one lowercase and one uppercase
     * letter, and .{8,} requires eight or more characters. "Abcdefg1" matches, while "abcdefg1"
     * fails for lacking an uppercase letter.
     */
    const val passRegex = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,}$"
    const val shortRegex = "<>;:{}"
    const val textRegex = "[]/&<>;':{}()=|"
    
    // Timing constants
    const val searchDelay = 800L
    /**
     * The L suffix makes every delay a Long, so it can be passed directly to APIs that take Long
     * durations.
     */
    const val cartUpdateDelay = 800L
    const val loadDelay = 2000L
    const val resetDelay = 2000L
    const val errorDelay = 2000L
    const val permissionRequestDelay = 2000L
    const val alertDelay = 250L
    const val createAccountDelay = 1000L
    const val loggedInRouterDelay = 300L
    const val loggedOutRouterDelay = 1500L
    
    // Image constants
    const val profileImageName = "profileImage.jpg"
    const val temporaryImageName = "temporaryImage.jpg"
    
    // Payment flow IDs
    object PAYMENT_FLOW_IDS {
        /**
         * The nested object is reached as Constants.PAYMENT_FLOW_IDS.KEELER_QIK_PO, and its value
         * is lowercase snake case.
         */
        const val KEELER_QIK_PO = "keeler_qik_po"
    }

    /**
     * Default general configuration.
     */
    val defaultGeneralConfiguration: Map<String, Any> = mapOf(
        "role_names" to mapOf(
            "standard" to "Teacher",
            "leader" to "Principal",
            "super" to "Admin",
            "admin" to "Super Admin"
        )
    )

    /**
     * Default scan configuration.
     */
    val defaultScanConfiguration: Map<String, Any> = mapOf(
        "general" to mapOf(
            "prompt" to "Search asset ID, etc...",
            "ocr_enabled" to false
        ),
        "type_schemas" to emptyMap<String, Any>()
    )

    /**
     * Default search configuration.
     */
    val defaultSearchConfiguration: Map<String, Any> = mapOf(
        "search_hint_extras" to listOf("title", "author"),
        "type_schemas" to emptyMap<String, Any>()
    )

    /**
     * Default display configuration.
     */
    val defaultDisplayConfiguration: Map<String, Any> = mapOf(
        "type_schemas" to emptyMap<String, Any>(),
        "user_schema" to mapOf("fields" to arrayOf<Any>()),
        "org_schema" to mapOf("fields" to arrayOf<Any>())
    )

    /**
     * Default input configuration.
     */
    val defaultInputConfiguration: Map<String, Any> = mapOf(
        "user_profile" to mapOf("fields" to arrayOf<Any>()),
        "org_profile" to mapOf("fields" to arrayOf<Any>())
    )

    /**
     * Default features configuration.
     */
    val defaultFeaturesConfiguration: Map<String, Any> = mapOf(
        "show_admin_role" to false,
        "show_personnel" to false,
        "show_metrics" to false,
        "show_scheduling" to false,
        "show_purchase_option" to false
    )
}
