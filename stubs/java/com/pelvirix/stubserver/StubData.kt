// Stand-in for the Parse Server's database: users, sessions, configuration, organizations, demos, assets,
// carts, orders, installations and uploaded images, kept in memory and seeded from stubs/data.json.
package com.pelvirix.stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

typealias JMap = MutableMap<String, Any?>

/** An error answered as {"code": code, "error": message} with the given HTTP status. */
class StubError(val code: Int, message: String, val status: Int = 400) : Exception(message)

internal val gson: Gson = GsonBuilder()
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .disableHtmlEscaping()
    .create()

@Suppress("UNCHECKED_CAST")
internal fun parseJson(text: String): JMap =
    if (text.isBlank()) LinkedHashMap() else gson.fromJson(text, Map::class.java) as JMap

@Suppress("UNCHECKED_CAST")
internal fun deepCopy(value: Any?): Any? = when (value) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { copy -> value.forEach { (k, v) -> copy[k as String] = deepCopy(v) } }
    is List<*> -> ArrayList(value.map { deepCopy(it) })
    else -> value
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): JMap? = this as? JMap

@Suppress("UNCHECKED_CAST")
internal fun Any?.asList(): MutableList<Any?>? = this as? MutableList<Any?>

internal fun Map<String, Any?>.str(key: String): String? = this[key] as? String

class StubData(seedText: String, val baseUrl: String) {
    // Asset image URLs are seeded as {media}/name. The screens rewrite "http://" to "https://" (case-sensitive)
    // before loading an asset image, and this server speaks plain HTTP, so those URLs get an upper-case scheme:
    // the rewrite leaves it alone and HTTP clients read it as http.
    private val seed = parseJson(seedText.replace("{media}", "HTTP" + baseUrl.removePrefix("http") + "/api/media")
        .replace("{server}", baseUrl))
    private val random = java.security.SecureRandom()
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    val appId: String = seed.str("appId") ?: "pelvirix"
    val platform: JMap = seed["platform"].asMap() ?: LinkedHashMap()
    val users: MutableList<JMap> = list("users")
    val organizations: MutableList<JMap> = list("organizations")
    val configurations: MutableList<JMap> = list("configurations")
    val demos: MutableList<JMap> = list("demos")
    val assets: MutableList<JMap> = list("assets")
    val orders: MutableList<JMap> = list("orders")
    val installations: MutableList<JMap> = list("installations")
    val signupOrganizationId: String? = seed.str("signupOrganizationId")

    /** Impersonation token -> user id. */
    val impersonationTokens: Map<String, String> =
        seed["impersonationTokens"].asMap()?.mapValues { it.value as String } ?: emptyMap()
    /** Session token -> user id. */
    val sessions: MutableMap<String, String> =
        seed["sessions"].asMap()?.mapValues { it.value as String }?.toMutableMap() ?: mutableMapOf()
    /** User id -> cart lines {assetId, quantity}. */
    val carts: MutableMap<String, MutableList<JMap>> = seed["carts"].asMap()
        ?.mapValues { (_, lines) -> lines.asList()!!.map { it.asMap()!! }.toMutableList() }?.toMutableMap() ?: mutableMapOf()
    /** Demo session identifier -> the demo it was started from. */
    val demoSessions = mutableMapOf<String, JMap>()
    /** ClassLink authorization code -> user id, and ClassLink access token -> user id. */
    val classlinkCodes = mutableMapOf<String, String>()
    val classlinkTokens = mutableMapOf<String, String>()
    val passwordResets = mutableListOf<String>()
    /** Image name -> bytes, served under /api/media/{name}. */
    val media = mutableMapOf<String, ByteArray>()

    init {
        seed["images"].asList()?.forEachIndexed { i, name -> media[name as String] = generatePng(i) }
    }

    private fun list(key: String): MutableList<JMap> =
        seed[key].asList()?.map { it.asMap()!! }?.toMutableList() ?: mutableListOf()

    fun newId(prefix: String): String {
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return prefix + (1..12).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    fun isoNow(): String = dateFormat.format(Instant.now())

    fun now(): JMap = linkedMapOf("__type" to "Date", "iso" to isoNow())

    private fun generatePng(index: Int): ByteArray {
        val colors = listOf(Color(0x2E7D32), Color(0x1565C0), Color(0xEF6C00), Color(0x6A1B9A))
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = colors[index % colors.size]
        g.fillRect(0, 0, 64, 64)
        g.color = Color.WHITE
        g.fillOval(16, 16, 32, 32)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // Users and sessions

    fun user(id: Any?): JMap? = users.find { it["objectId"] == id }

    fun userByLogin(name: String): JMap? =
        users.find { it.str("username").equals(name, true) || it.str("email").equals(name, true) }

    fun sessionUser(token: String?): JMap =
        token?.let { sessions[it] }?.let { user(it) } ?: throw StubError(209, "Invalid session token")

    fun newSession(user: JMap): String = ("r:" + newId("")).also { sessions[it] = user["objectId"] as String }

    fun fullName(user: JMap): String =
        listOfNotNull(user.str("firstName"), user.str("lastName")).joinToString(" ").ifBlank { user.str("username") ?: "" }

    /** The user as the REST API returns it: every field but the password. */
    fun userJson(user: JMap, sessionToken: String?): JMap {
        val json = deepCopy(user).asMap()!!
        json.remove("password")
        if (sessionToken != null) json["sessionToken"] = sessionToken
        return json
    }

    // Organizations and configuration

    fun organization(id: Any?): JMap? = organizations.find { it["objectId"] == id }

    /** The organization and its parents, nearest first. */
    fun organizationChain(id: Any?): List<JMap> {
        val chain = mutableListOf<JMap>()
        var org = organization(id)
        while (org != null && org !in chain) {
            chain.add(org)
            org = organization(org["parentId"])
        }
        return chain
    }

    /** The organization id and all its descendants. */
    fun organizationTree(id: Any?): Set<String> {
        val tree = mutableSetOf<String>()
        if (organization(id) == null) return tree
        tree.add(id as String)
        while (true) {
            val children = organizations.filter { it["parentId"] in tree && it["objectId"] !in tree }
            if (children.isEmpty()) return tree
            children.forEach { tree.add(it["objectId"] as String) }
        }
    }

    fun configuration(id: Any?): JMap? = configurations.find { it["objectId"] == id }

    /** The configuration of the nearest organization above the user that names one. */
    fun configurationFor(user: JMap): JMap? =
        organizationChain(user["organizationId"]).firstNotNullOfOrNull { configuration(it["configurationId"]) }

    /** A ParseObject as the REST API encodes it. */
    fun parseObject(className: String, fields: JMap?): JMap? {
        if (fields == null) return null
        val json: JMap = linkedMapOf("__type" to "Object", "className" to className, "objectId" to fields["objectId"])
        fields.forEach { (k, v) -> if (k != "objectId") json[k] = deepCopy(v) }
        return json
    }

    fun typeSchema(config: JMap?, section: String, type: Any?): JMap? =
        config?.get(section).asMap()?.get("type_schemas").asMap()?.get(type).asMap()

    /** The ref path of the type's "quantity" input, if it has one. */
    @Suppress("UNCHECKED_CAST")
    fun quantityRef(config: JMap?, type: Any?): List<String>? =
        typeSchema(config, "scan", type)?.get("input").asList()
            ?.firstOrNull { it.asMap()?.get("type") == "quantity" }?.asMap()?.get("ref") as? List<String>

    fun valueAt(data: Any?, ref: List<String>): Any? = ref.fold(data) { node, key -> node.asMap()?.get(key) }

    // Assets

    /** Whether a signed-in user may see a (non-demo) asset: standard users their own, leaders their
     *  organization's, super and admin users their organization's and everything below it. */
    fun userSees(user: JMap, asset: JMap): Boolean {
        if (asset["archived"] == true || asset["demoId"] != null) return false
        val mine = asset["userId"] == user["objectId"]
        if (asset["temporary"] == true) return mine
        return when (user["role"]) {
            "leader" -> mine || asset["organizationId"] == user["organizationId"]
            "super", "admin" -> mine || asset["organizationId"] in organizationTree(user["organizationId"])
            else -> mine
        }
    }

    fun events(asset: JMap): MutableList<Any?> {
        val activity = asset.getOrPut("activity") { linkedMapOf<String, Any?>() }.asMap()!!
        return activity.getOrPut("events") { mutableListOf<Any?>() }.asList()!!
    }

    fun searchTag(asset: JMap): String {
        val words = mutableListOf(asset.str("identifier") ?: "")
        fun collect(v: Any?) {
            when (v) {
                is String -> if (!v.startsWith("http", true)) words.add(v)
                is Map<*, *> -> v.values.forEach { collect(it) }
                is List<*> -> v.forEach { collect(it) }
            }
        }
        collect(asset["data"])
        return words.joinToString("").lowercase().filter { it.isLetterOrDigit() }
    }

    /** An asset as the screens read it. */
    fun assetJson(asset: JMap): JMap {
        val json: JMap = linkedMapOf(
            "id" to asset["id"], "identifier" to asset["identifier"], "type" to asset["type"],
            "data" to deepCopy(asset["data"] ?: linkedMapOf<String, Any?>()), "searchTag" to searchTag(asset)
        )
        organization(asset["organizationId"])?.let {
            json["organizationId"] = it["objectId"]
            json["organization"] = it["name"]
        }
        user(asset["userId"])?.let { json["user"] = fullName(it) }
        if (asset["temporary"] == true) json["isNew"] = true
        json["activity"] = linkedMapOf("events" to deepCopy(events(asset)))
        return json
    }
}
