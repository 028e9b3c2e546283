// Stand-in for the app's Parse Server backend (Parse REST API + the product's cloud functions) and for the
// plain web endpoints around it (media upload, ClassLink sign-in, sign-up and info pages).
// A JDK HttpServer on 127.0.0.1 (port 1337 by default) over in-memory data seeded from stubs/data.json
// (or the file named by the system property pelvirix.stubData).
package com.pelvirix.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class Reply(val status: Int, val contentType: String, val body: ByteArray, val location: String? = null) {
    companion object {
        fun json(value: Any?, status: Int = 200) =
            Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())
        fun html(text: String, status: Int = 200) = Reply(status, "text/html; charset=utf-8", text.toByteArray())
        fun text(text: String, status: Int = 200) = Reply(status, "text/plain; charset=utf-8", text.toByteArray())
        fun redirect(location: String) = Reply(302, "text/plain; charset=utf-8", ByteArray(0), location)
    }
}

/** The parts of a request the handlers read. */
internal class Request(val method: String, val path: String, val query: Map<String, String>,
                       private val exchange: HttpExchange, val body: ByteArray) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun json(): JMap = parseJson(String(body, Charsets.UTF_8))
}

object StubServer {
    const val DEFAULT_PORT = 1337

    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var port = DEFAULT_PORT
        private set
    internal lateinit var data: StubData
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Installations the app registered (for tests to check). */
    val installations: List<Map<String, Any?>> get() = synchronized(lock) { data.installations.map { HashMap(it) } }

    /** Starts the server (once per JVM; later calls return the running one) with freshly loaded seed data. */
    fun start(port: Int = DEFAULT_PORT): StubServer = synchronized(lock) {
        if (server != null) return this
        this.port = port
        reset()
        val http = try {
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        } catch (e: BindException) {
            throw IllegalStateException("Port $port is taken: another process, or a StubServer started from another " +
                "class loader (a second Robolectric sandbox) in this JVM", e)
        }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        this
    }

    /** Reloads the seed data, dropping every change, session, upload and subscription made since. */
    fun reset() = synchronized(lock) {
        val path = System.getProperty("pelvirix.stubData") ?: "stubs/data.json"
        data = StubData(File(path).readText(), baseUrl)
    }

    /** Only tests call this: the stand-in answers every subscription check unpaid unless a test sets it active. */
    fun setSubscriptionActive(login: String) = synchronized(lock) {
        data.userByLogin(login)!!["subscriptionActive"] = true
    }

    fun stop() = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toIntOrNull() ?: DEFAULT_PORT)
        println("Pelvirix stub server listening on $baseUrl (Parse API at $baseUrl/parse)")
        Thread.currentThread().join()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val query = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val request = Request(exchange.requestMethod, uri.path, query, exchange, exchange.requestBody.readBytes())
            synchronized(lock) { route(request) }
        } catch (e: StubError) {
            Reply.json(mapOf("code" to e.code, "error" to e.message), e.status)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.json(mapOf("code" to 1, "error" to e.toString()), 500)
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        reply.location?.let { exchange.responseHeaders.set("Location", it) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        exchange.close()
    }

    private fun route(r: Request): Reply {
        val parts = r.path.trim('/').split("/")
        return when (parts[0]) {
            "parse" -> parse(r, parts.drop(1))
            else -> StubPages.route(data, r, parts) ?: Reply.json(mapOf("code" to 404, "error" to "Not found: ${r.path}"), 404)
        }
    }

    // Parse REST API

    private val userFieldsKept = setOf("objectId", "createdAt", "updatedAt", "sessionToken", "password", "role",
        "subscriptionActive", "classlinkId", "organizationId", "ACL", "authData")

    private fun parse(r: Request, parts: List<String>): Reply {
        if (r.header("X-Parse-Application-Id") != data.appId) return Reply.json(mapOf("error" to "unauthorized"), 403)
        val token = r.header("X-Parse-Session-Token")
        val users = parts.getOrNull(0) == "users" || (parts.getOrNull(0) == "classes" && parts.getOrNull(1) == "_User")
        val installations = parts.getOrNull(0) == "installations" || (parts.getOrNull(0) == "classes" && parts.getOrNull(1) == "_Installation")
        val id = if (parts.getOrNull(0) == "classes") parts.getOrNull(2) else parts.getOrNull(1)
        return when {
            parts[0] == "functions" && parts.size == 2 && r.method == "POST" ->
                Reply.json(mapOf("result" to CloudFunctions(data).call(parts[1], r.json(), token, r.header("x-user-imp-token"))))
            parts[0] == "logout" && r.method == "POST" -> {
                token?.let { data.sessions.remove(it) }
                Reply.json(emptyMap<String, Any>())
            }
            users && id == "me" && r.method == "GET" -> Reply.json(data.userJson(data.sessionUser(token), token))
            users && id != null && r.method == "GET" -> {
                val me = data.sessionUser(token)
                val user = data.user(id) ?: throw StubError(101, "Object not found.", 404)
                Reply.json(data.userJson(user, if (user === me) token else null))
            }
            users && id != null && r.method == "PUT" -> Reply.json(updateUser(data.sessionUser(token), id, r.json()))
            // Returns every installation and ignores where, limit and any other query parameters,
            // which Parse Server applies to a GET on a class.
            installations && r.method == "GET" && id == null -> Reply.json(mapOf("results" to data.installations))
            installations && r.method == "GET" ->
                Reply.json(data.installations.find { it["objectId"] == id } ?: throw StubError(101, "Object not found.", 404))
            installations && (r.method == "POST" || r.method == "PUT") -> saveInstallation(id, r.json(), token)
            else -> throw StubError(404, "Not found: ${r.method} ${r.path}", 404)
        }
    }

    private fun applyFields(target: JMap, body: JMap, skip: Set<String>) {
        for ((key, value) in body) {
            if (key in skip) continue
            // Only the Delete operation is applied here. Any other __op map, such as Increment or
            // AddUnique, is stored as the literal map, whereas Parse Server performs the
            // operation.
            if (value.asMap()?.get("__op") == "Delete") target.remove(key) else target[key] = value
        }
    }

    private fun updateUser(me: JMap, id: String, body: JMap): Any {
        if (me["objectId"] != id) throw StubError(206, "Cannot modify user $id.")
        for (key in listOf("username", "email")) {
            val value = body.str(key) ?: continue
            if (data.users.any { it !== me && (it.str("username").equals(value, true) || it.str("email").equals(value, true)) }) {
                throw StubError(202, "Account already exists for this $key.")
            }
        }
        body.str("password")?.let {
            if (it.isEmpty()) throw StubError(142, "Password cannot be empty.")
            me["password"] = it
        }
        applyFields(me, body, userFieldsKept)
        me["updatedAt"] = data.isoNow()
        return mapOf("updatedAt" to me["updatedAt"])
    }

    private fun saveInstallation(id: String?, body: JMap, token: String?): Reply {
        var installation = id?.let { i -> data.installations.find { it["objectId"] == i } }
            ?: body.str("installationId")?.let { i -> data.installations.find { it["installationId"] == i } }
        if (id != null && installation == null) throw StubError(101, "Object not found.", 404)
        val created = installation == null
        if (installation == null) {
            installation = linkedMapOf("objectId" to data.newId(""), "createdAt" to data.isoNow())
            data.installations.add(installation)
        }
        applyFields(installation, body, setOf("objectId", "createdAt", "updatedAt"))
        token?.let { data.sessions[it] }?.let { installation["userId"] = it }
        installation["updatedAt"] = data.isoNow()
        val answer = mapOf("objectId" to installation["objectId"], "createdAt" to installation["createdAt"],
                           "updatedAt" to installation["updatedAt"])
        return Reply.json(answer, if (created) 201 else 200)
    }
}
