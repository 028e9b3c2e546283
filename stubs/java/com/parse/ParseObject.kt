// Stand-in for the Parse Android SDK's ParseObject, ParseUser and ParseInstallation (com.parse:parse-android),
// which is not available here. Only the members this app calls; saves and fetches go to the Parse REST API, the
// current user and the installation are kept in the SharedPreferences of the Context given to Parse.initialize.
package com.parse

import org.json.JSONObject
import java.util.UUID

open class ParseObject(val className: String) {
    var objectId: String? = null
        internal set
    internal val data = HashMap<String, Any?>()
    private val changed = LinkedHashSet<String>()

    operator fun get(key: String): Any? = data[key]
    fun getString(key: String): String? = data[key] as? String
    fun getBoolean(key: String): Boolean = data[key] as? Boolean ?: false

    /**
     * A null value is kept here and sent on the next save, unlike the Parse SDK, whose put throws
     * IllegalArgumentException for null and wants remove instead.
     */
    fun put(key: String, value: Any?) {
        data[key] = value
        changed.add(key)
    }

    /** Sends the fields changed since the last save: POST when the object is new, PUT otherwise. */
    fun saveInBackground(callback: SaveCallback? = null) {
        val keys = changed.toList()
        changed.clear()
        val body = HashMap<String, Any?>()
        keys.forEach { body[it] = data[it] }
        if (this is ParseInstallation) {
            body["installationId"] = data["installationId"]
            body["deviceType"] = "android"
        }
        ParseRest.call(if (objectId == null) "POST" else "PUT", path(), body) { answer, e ->
            if (e == null) {
                merge(answer as? Map<*, *> ?: emptyMap<String, Any?>(), false)
                stored()
            } else {
                changed.addAll(keys)
            }
            callback?.done(e)
        }
    }

    /**
     * Unlike the Parse SDK, which keeps this save queued on the device and retries it until the
     * server is reached, this sends once; a failure only marks the keys changed again.
     */
    fun saveEventually() = saveInBackground(null)

    /** Replaces the fields with the server's; the callback gets this object (also on an error). */
    fun <T : ParseObject> fetchInBackground(callback: GetCallback<T>) {
        ParseRest.call("GET", path(), null) { answer, e ->
            if (e == null) {
                merge(answer as? Map<*, *> ?: emptyMap<String, Any?>(), true)
                stored()
            }
            @Suppress("UNCHECKED_CAST")
            callback.done(this as T, e)
        }
    }

    private fun path(): String {
        val base = when (className) {
            "_User" -> "/users"
            "_Installation" -> "/installations"
            else -> "/classes/$className"
        }
        return if (objectId == null) base else "$base/$objectId"
    }

    /** Takes the fields of a decoded server answer (or stored state); [replace] drops the fields held before. */
    internal fun merge(fields: Map<*, *>, replace: Boolean) {
        if (replace) {
            data.clear()
            changed.clear()
        }
        for ((key, value) in fields) {
            when {
                key == "__type" || key == "className" -> Unit
                key == "objectId" -> objectId = value as String?
                key == "sessionToken" && this is ParseUser -> sessionToken = value as String?
                else -> data[key as String] = value
            }
        }
    }

    /** Called after a successful save or fetch. */
    internal open fun stored() = Unit

    companion object {
        internal fun create(className: String): ParseObject = when (className) {
            "_User" -> ParseUser()
            "_Installation" -> ParseInstallation()
            else -> ParseObject(className)
        }
    }
}

class ParseUser : ParseObject("_User") {
    var sessionToken: String? = null
        internal set

    fun setPassword(password: String) = put("password", password)

    override fun stored() {
        data.remove("password")
        if (this === current) persist(this)
    }

    companion object {
        internal var current: ParseUser? = null
        internal var loaded = false

        @JvmStatic
        fun getCurrentUser(): ParseUser? {
            if (!loaded) {
                loaded = true
                current = ParseRest.prefs.getString("currentUser", null)?.let { ParseRest.decode(JSONObject(it)) as? ParseUser }
            }
            return current
        }

        /** GET /users/me with the token; that user becomes the current user. */
        @JvmStatic
        fun becomeInBackground(sessionToken: String, callback: LogInCallback) {
            ParseRest.call("GET", "/users/me", null, sessionToken) { answer, e ->
                var user: ParseUser? = null
                if (e == null) {
                    user = ParseUser()
                    user.merge(answer as? Map<*, *> ?: emptyMap<String, Any?>(), true)
                    user.sessionToken = sessionToken
                    persist(user)
                }
                callback.done(user, e)
            }
        }

        /** POST /logout with the token; the current user is cleared here even when the server call fails. */
        @JvmStatic
        fun logOutInBackground(callback: LogOutCallback) {
            ParseRest.call("POST", "/logout", emptyMap<String, Any?>()) { _, e ->
                persist(null)
                callback.done(e)
            }
        }

        private fun persist(user: ParseUser?) {
            current = user
            loaded = true
            val editor = ParseRest.prefs.edit()
            if (user == null) editor.remove("currentUser") else editor.putString("currentUser", ParseRest.encodeObject(user).toString())
            editor.apply()
        }
    }
}

class ParseInstallation : ParseObject("_Installation") {
    override fun stored() {
        if (this === current) ParseRest.prefs.edit().putString("installationObjectId", objectId).apply()
    }

    companion object {
        internal var current: ParseInstallation? = null

        /** One installation per app install: its installationId (a UUID) and objectId are kept on the device. */
        @JvmStatic
        fun getCurrentInstallation(): ParseInstallation = current ?: ParseInstallation().also { installation ->
            val prefs = ParseRest.prefs
            val installationId = prefs.getString("installationId", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("installationId", it).apply() }
            installation.objectId = prefs.getString("installationObjectId", null)
            installation.data["installationId"] = installationId
            current = installation
        }
    }
}
