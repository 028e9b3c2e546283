// Stand-in for the Parse Android SDK (com.parse:parse-android), which is not available here: Parse.initialize,
// ParseException, the callback interfaces and ParseCloud, plus the REST plumbing the stand-in's objects share.
// Only the members this app calls; real HTTP to the Parse REST API of the configured server.
package com.parse

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.Executors

object Parse {
    internal lateinit var context: Context
    internal var applicationId: String? = null
    internal var server: String = ""

    class Configuration private constructor(internal val context: Context, internal val applicationId: String?, internal val server: String?) {
        class Builder(private val context: Context) {
            private var applicationId: String? = null
            private var server: String? = null
            fun applicationId(applicationId: String?) = apply { this.applicationId = applicationId }
            fun server(server: String?) = apply { this.server = server }
            fun build() = Configuration(context.applicationContext ?: context, applicationId, server)
        }
    }

    @JvmStatic
    fun initialize(configuration: Configuration) {
        context = configuration.context
        applicationId = configuration.applicationId
        server = configuration.server.orEmpty().trimEnd('/')
        // A new start of the app: the current user and installation are read again from storage
        ParseUser.current = null
        ParseUser.loaded = false
        ParseInstallation.current = null
    }
}

class ParseException(val code: Int, message: String?) : Exception(message) {
    companion object {
        internal const val OTHER_CAUSE = -1
        internal const val CONNECTION_FAILED = 100
    }
}

fun interface FunctionCallback<T> { fun done(result: T?, e: ParseException?) }
fun interface GetCallback<T : ParseObject> { fun done(parseObject: T?, e: ParseException?) }
fun interface SaveCallback { fun done(e: ParseException?) }
fun interface LogInCallback { fun done(user: ParseUser?, e: ParseException?) }
fun interface LogOutCallback { fun done(e: ParseException?) }

/** Lets callers write `GetCallback<ParseUser> { user: ParseUser, e -> }` with a non-null object, as the SDK's Java interface allows. */
@Suppress("UNCHECKED_CAST", "FunctionName")
fun <T : ParseObject> GetCallback(block: (T, ParseException?) -> Unit): GetCallback<T> =
    object : GetCallback<T> { override fun done(parseObject: T?, e: ParseException?) = block(parseObject as T, e) }

object ParseCloud {
    @JvmStatic
    fun <T> callFunctionInBackground(name: String, params: Map<String, *>, callback: FunctionCallback<T>) {
        ParseRest.call("POST", "/functions/$name", params) { answer, e ->
            @Suppress("UNCHECKED_CAST")
            callback.done((answer as? Map<*, *>)?.get("result") as T?, e)
        }
    }
}

/** HTTP to the Parse REST API and the JSON encoding it uses. */
internal object ParseRest {
    /**
     * Requests go out one at a time, in the order they were made, on this single thread; the Parse
     * SDK sends its requests on a pool of several threads, so there they can overlap and finish
     * out of order.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "parse-stand-in").apply { isDaemon = true } }
    private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    val prefs: SharedPreferences get() = Parse.context.getSharedPreferences("parse", Context.MODE_PRIVATE)

    /**
     * Sends one request on the background thread and hands its decoded answer, or its ParseException, to [done] on
     * the main thread. The body and the session token are taken on the calling thread.
     */
    fun call(method: String, path: String, body: Any?, sessionToken: String? = ParseUser.getCurrentUser()?.sessionToken,
             done: (Any?, ParseException?) -> Unit) {
        val json = body?.let { encode(it).toString() }
        val url = Parse.server + path
        val applicationId = Parse.applicationId
        executor.execute {
            val outcome: Pair<Any?, ParseException?> = try {
                request(method, url, applicationId, sessionToken, json) to null
            } catch (e: ParseException) {
                null to e
            } catch (e: IOException) {
                // A failed connection is reported at once here; the Parse SDK retries such a
                // request a few times, with growing delays, before it reports CONNECTION_FAILED.
                null to ParseException(ParseException.CONNECTION_FAILED, e.toString())
            } catch (e: Exception) {
                null to ParseException(ParseException.OTHER_CAUSE, e.toString())
            }
            Handler(Looper.getMainLooper()).post { done(outcome.first, outcome.second) }
        }
    }

    /** Returns the decoded answer, or throws ParseException for {"code","error"} or a non-2xx status. */
    private fun request(method: String, url: String, applicationId: String?, sessionToken: String?, body: String?): Any? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("X-Parse-Application-Id", applicationId)
            if (sessionToken != null) connection.setRequestProperty("X-Parse-Session-Token", sessionToken)
            connection.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) null else try { JSONTokener(text).nextValue() } catch (e: Exception) { text }
            if (json is JSONObject && json.has("error")) {
                throw ParseException(json.optInt("code", ParseException.OTHER_CAUSE), json.optString("error"))
            }
            if (status !in 200..299) throw ParseException(ParseException.OTHER_CAUSE, "HTTP $status: $text")
            return decode(json)
        } finally {
            connection.disconnect()
        }
    }

    fun encode(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is ParseObject -> JSONObject().put("__type", "Pointer").put("className", value.className).put("objectId", value.objectId)
        is Date -> JSONObject().put("__type", "Date").put("iso", isoFormat.format(value.toInstant()))
        is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> json.put(k.toString(), encode(v)) } }
        is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(encode(it)) } }
        is String, is Boolean, is Number, is JSONObject, is JSONArray -> value
        else -> if (value.javaClass.isArray) {
            JSONArray().also { json -> for (i in 0 until java.lang.reflect.Array.getLength(value)) json.put(encode(java.lang.reflect.Array.get(value, i))) }
        } else value.toString()
    }

    /** The object's full state as JSON ({"__type":"Object", className, objectId, fields...}), as stored on this device. */
    fun encodeObject(parseObject: ParseObject): JSONObject {
        val json = encode(parseObject.data) as JSONObject
        json.put("__type", "Object").put("className", parseObject.className).put("objectId", parseObject.objectId)
        if (parseObject is ParseUser) json.put("sessionToken", parseObject.sessionToken)
        return json
    }

    fun decode(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(decode(value.opt(i))) }
        is JSONObject -> {
            val map = HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = decode(value.opt(it)) } }
            when (map["__type"]) {
                "Date" -> Date.from(Instant.parse(map["iso"] as String))
                "Pointer", "Object" -> ParseObject.create(map["className"] as String).also { it.merge(map, true) }
                else -> map
            }
        }
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        else -> value
    }
}
