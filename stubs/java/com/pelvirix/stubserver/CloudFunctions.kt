// Stand-in for the product's Parse Cloud Code: every cloud function the app calls
// (POST /parse/functions/{name}), each computed from the in-memory StubData.
package com.pelvirix.stubserver

internal class CloudFunctions(private val d: StubData) {

    /** Whose assets a call works on: a signed-in user's, or a demo session's. */
    private inner class Scope(val user: JMap?, val demoId: String?) {
        val config: JMap?
            get() = if (demoId != null) d.configuration(d.demoSessions[demoId]?.get("configurationId")) else d.configurationFor(user!!)
        val userName: String
            get() = user?.let { d.fullName(it) } ?: "Guest"

        fun sees(asset: JMap): Boolean =
            if (demoId != null) asset["demoId"] == demoId && asset["archived"] != true else d.userSees(user!!, asset)

        fun find(id: Any?): JMap? = d.assets.find { it["id"] == id && sees(it) }

        fun assets(): List<JMap> = d.assets.filter { sees(it) && it["temporary"] != true }

        fun event(action: String, platform: String?, data: Map<String, Any?> = emptyMap()): JMap = linkedMapOf(
            "action" to action, "date" to d.now(), "user_name" to userName,
            "platform" to (platform ?: "android"), "data" to LinkedHashMap(data)
        )
    }

    fun call(name: String, p: JMap, token: String?, impersonationToken: String?): Any? {
        fun me() = d.sessionUser(token)
        fun userScope() = Scope(me(), null)
        return when (name) {
            "initializePlatformWithData" -> mapOf("preferences" to d.platform)
            "loginUser" -> loginUser(p)
            "validateImpersonationIntent" -> {
                val user = d.user(impersonationToken?.let { d.impersonationTokens[it] })
                    ?: throw StubError(141, "Invalid impersonation token")
                mapOf("sessionToken" to d.newSession(user))
            }
            "handleClasslinkAuth" -> handleClasslinkAuth(p)
            "loginUserWith" -> loginUserWith(p)
            "resetOnboardingForUser" -> {
                me()["onboardingComplete"] = false
                true
            }
            "logoutUser" -> {
                me()
                d.sessions.remove(token)
                true
            }
            "fetchAccountRole" -> mapOf("role" to me()["role"])
            "fetchActiveSubscriptionForUser" -> mapOf("isActive" to (me()["subscriptionActive"] == true))
            "checkEmailExists" -> d.userByLogin(p.str("email")?.trim() ?: "") != null
            "beginPasswordResetWithEmail" -> {
                val user = d.userByLogin(p.str("email")?.trim() ?: "")
                user?.let { d.passwordResets.add(it["email"] as String) }
                user != null
            }
            "getConfigurationForUser" -> {
                val user = me()
                val chain = d.organizationChain(user["organizationId"])
                listOf(d.parseObject("Configuration", d.configurationFor(user))) +
                    (0..2).map { d.parseObject("Organization", chain.getOrNull(it)) }
            }
            "fetchPlatformOrganizationsForUser" -> {
                val user = me()
                val ids = if (user["role"] == "super" || user["role"] == "admin") d.organizationTree(user["organizationId"])
                          else setOfNotNull(user["organizationId"] as? String)
                d.organizations.filter { it["objectId"] in ids }.map { mapOf("id" to it["objectId"], "name" to it["name"]) }
            }
            "fetchAssetForScan" -> scan(userScope(), p)
            "fetchDemoAssetForScan" -> scan(demoScope(p), p)
            "fetchAssetDataWithHint" -> assetsFromHint(userScope(), p)
            "performAssetSearchWithParameters" -> {
                val text = (p.str("searchText") ?: "").lowercase().filter { it.isLetterOrDigit() }
                if (text.isEmpty()) emptyList()
                else userScope().assets().filter { d.searchTag(it).contains(text) }.take(50).map { d.assetJson(it) }
            }
            "fetchAssetsForUser" -> page(userScope().assets(), p).map { d.assetJson(it) }
            "fetchDemoAssetsForUser" -> page(demoScope(p).assets(), p).map { d.assetJson(it) }
            "fetchAssetWithId" -> {
                val (asset, _) = findAsset(p.str("fetchId"), token)
                d.assetJson(asset)
            }
            "saveAssetWithParameters" -> saveAsset(userScope(), p)
            "saveDemoAssetWithParameters" -> saveAsset(demoScope(p), p)
            "removeTemporaryAssetsWithParameters" -> removeTemporary(userScope(), p)
            "removeDemoTemporaryAssetsWithParameters" -> removeTemporary(demoScope(p), p)
            "archiveAssetsWithParameters" -> archive(userScope(), p)
            "archiveDemoAssetsWithParameters" -> archive(demoScope(p), p)
            "updateCheckInOutStatusForAsset" -> checkInOut(p, token)
            "updateCartForUser" -> updateCart(userScope(), p)
            "fetchActiveCartForUser" -> mapOf("assets" to cartLines(me()))
            "checkoutCartForUser" -> checkout(userScope())
            "fetchOrdersForUser" -> {
                val user = me()
                page(d.orders.filter { it["userId"] == user["objectId"] }, p)
                    .map { order -> deepCopy(order).asMap()!!.also { it.remove("userId") } }
            }
            "startDemoWithCode" -> startDemo(p)
            "endDemoWithParameters" -> {
                val id = p.str("identifier")
                if (id == null || d.demoSessions.remove(id) == null) throw StubError(141, "Unknown demo")
                d.assets.removeAll { it["demoId"] == id }
                true
            }
            else -> throw StubError(141, "Invalid function: \"$name\"")
        }
    }

    private fun demoScope(p: JMap): Scope {
        val id = p.str("demoId")
        if (id == null || id !in d.demoSessions) throw StubError(141, "Unknown demo")
        return Scope(null, id)
    }

    private fun <T> page(items: List<T>, p: JMap, size: Int = 20): List<T> {
        val page = (p["page"] as? Number)?.toInt() ?: 0
        return items.drop(page * size).take(size)
    }

    // Sign-in

    private fun loginUser(p: JMap): Any {
        val user = d.userByLogin(p.str("username")?.trim() ?: "")
        if (user == null || user["password"] == null || user["password"] != p["password"]) {
            throw StubError(101, "Invalid username/password.")
        }
        return mapOf("sessionToken" to d.newSession(user), "objectId" to user["objectId"], "username" to user["username"])
    }

    private fun handleClasslinkAuth(p: JMap): Any {
        val userId = p.str("classlinkCode")?.let { d.classlinkCodes.remove(it) }
            ?: throw StubError(141, "Invalid ClassLink code")
        val user = d.user(userId)!!
        val accessToken = d.newId("cl_")
        d.classlinkTokens[accessToken] = userId
        return mapOf("authData" to mapOf("id" to user["classlinkId"], "access_token" to accessToken))
    }

    private fun loginUserWith(p: JMap): Any {
        val authData = p["authData"].asMap()
        val user = d.user(authData?.str("access_token")?.let { d.classlinkTokens[it] })
        if (p["method"] != "classlink" || user == null || user["classlinkId"] != authData?.get("id")) {
            throw StubError(101, "Invalid ClassLink credentials.")
        }
        return mapOf("sessionToken" to d.newSession(user), "objectId" to user["objectId"], "username" to user["username"])
    }

    // Assets

    /** An asset by id: a demo asset for anyone in that demo, otherwise one the signed-in user sees. */
    private fun findAsset(id: String?, token: String?): Pair<JMap, Scope> {
        val asset = d.assets.find { it["id"] == id && it["archived"] != true } ?: throw StubError(101, "Object not found.")
        val demoId = asset["demoId"] as? String
        val scope = if (demoId != null) Scope(null, demoId) else Scope(d.sessionUser(token), null)
        if (!scope.sees(asset)) throw StubError(101, "Object not found.")
        return asset to scope
    }

    private fun matchesIdentifier(asset: JMap, identifier: String): Boolean =
        (asset.str("identifier") ?: "").split(",").any { it.trim().equals(identifier, true) }

    private fun scan(scope: Scope, p: JMap): List<JMap> {
        val identifier = p.str("identifier")?.trim() ?: ""
        val found = scope.assets().filter { identifier.isNotEmpty() && matchesIdentifier(it, identifier) }
        found.forEach { d.events(it).add(scope.event("scan", p.str("platform"))) }
        return found.map { d.assetJson(it) }
    }

    /** A scanned code no asset has: offer new (temporary) assets prefilled from the assets whose
     *  searchTag contains it, e.g. another copy of a book with that ISBN. */
    private fun assetsFromHint(scope: Scope, p: JMap): List<JMap> {
        val hint = p.str("hintContent")?.trim() ?: ""
        val key = hint.lowercase().filter { it.isLetterOrDigit() }
        if (key.isEmpty()) return emptyList()
        return scope.assets().filter { d.searchTag(it).contains(key) }.take(5).map { match ->
            val asset: JMap = linkedMapOf(
                "id" to d.newId("a_"), "identifier" to hint, "type" to match["type"], "data" to deepCopy(match["data"]),
                "organizationId" to scope.user!!["organizationId"], "userId" to scope.user["objectId"], "temporary" to true,
                "activity" to linkedMapOf("events" to mutableListOf<Any?>(scope.event("scan", p.str("platform"))))
            )
            d.assets.add(asset)
            d.assetJson(asset)
        }
    }

    private fun saveAsset(scope: Scope, p: JMap): Any {
        val input = p["assetData"].asMap() ?: throw StubError(141, "assetData is required")
        val identifier = input.str("identifier")?.trim() ?: ""
        val type = input.str("type") ?: ""
        val platform = p.str("platform")
        if (identifier.isEmpty()) throw StubError(141, "An asset identifier is required")
        if (d.typeSchema(scope.config, "scan", type) == null) throw StubError(141, "Unknown asset type \"$type\"")
        val values = deepCopy(input["assetData"] ?: linkedMapOf<String, Any?>()).asMap()!!
        val id = (input["id"] ?: input["objectId"]) as? String
        var asset = id?.let { scope.find(it) }
        if (id != null && asset == null) throw StubError(101, "Object not found.")
        // The asset is stored under the organization sent: super and admin users may pick one in their
        // organization's tree, the others send their own.
        val user = scope.user
        val organizationId = input.str("organizationId")
        if (user != null) {
            val allowed = if (user["role"] == "super" || user["role"] == "admin") d.organizationTree(user["organizationId"])
                          else setOfNotNull(user["organizationId"] as? String)
            if (organizationId !in allowed) throw StubError(141, "Invalid organization \"$organizationId\"")
        }

        if (asset == null) {
            asset = linkedMapOf("id" to d.newId("a_"), "userId" to scope.user?.get("objectId"), "demoId" to scope.demoId)
            d.assets.add(0, asset)
            d.events(asset).add(scope.event("create", platform))
        } else if (asset["temporary"] == true) {
            asset.remove("temporary")
            d.events(asset).add(scope.event("create", platform))
        } else {
            val ref = d.quantityRef(scope.config, type)
            val before = ref?.let { d.valueAt(asset["data"], it) }
            val after = ref?.let { d.valueAt(values, it) }
            d.events(asset).add(
                if (ref != null && asset["type"] == type && before != after) {
                    scope.event("stock_level_updated", platform, mapOf("pre_stock_level" to before, "post_stock_level" to after))
                } else {
                    scope.event("edit", platform)
                }
            )
        }
        if (user != null) asset["organizationId"] = organizationId
        asset["identifier"] = identifier
        asset["type"] = type
        asset["data"] = values
        return d.assetJson(asset)
    }

    @Suppress("UNCHECKED_CAST")
    private fun ids(p: JMap): List<String> = (p["assetIDArray"] as? List<String>) ?: throw StubError(141, "assetIDArray is required")

    private fun removeTemporary(scope: Scope, p: JMap): Boolean {
        val ids = ids(p)
        d.assets.removeAll { it["id"] in ids && it["temporary"] == true && scope.sees(it) }
        return true
    }

    private fun archive(scope: Scope, p: JMap): Boolean {
        val ids = ids(p)
        d.assets.filter { it["id"] in ids && scope.sees(it) }.forEach { it["archived"] = true }
        return true
    }

    private fun checkInOut(p: JMap, token: String?): Any {
        val (asset, scope) = findAsset(p.str("assetId"), token)
        if (d.typeSchema(scope.config, "scan", asset["type"])?.get("track_check_in_out_status") != true) {
            throw StubError(141, "This asset type does not track check in / check out")
        }
        val last = d.events(asset).lastOrNull { it.asMap()?.get("action") in setOf("check_in", "check_out") }
        val checkedOut = last.asMap()?.get("action") == "check_out"
        val event = if (checkedOut) {
            scope.event("check_in", p.str("platform"))
        } else {
            val name = p.str("name")?.trim()
            if (name.isNullOrEmpty()) throw StubError(141, "A name is required to check out")
            scope.event("check_out", p.str("platform"), mapOf("name" to name))
        }
        d.events(asset).add(event)
        return deepCopy(event)!!
    }

    // Cart and orders

    private fun cartLines(user: JMap): List<JMap> =
        d.carts[user["objectId"]].orEmpty().mapNotNull { line ->
            val asset = d.assets.find { it["id"] == line["assetId"] && it["archived"] != true } ?: return@mapNotNull null
            d.assetJson(asset).also { it["quantity"] = (line["quantity"] as Number).toInt() }
        }

    private fun updateCart(scope: Scope, p: JMap): Boolean {
        val cart = d.carts.getOrPut(scope.user!!["objectId"] as String) { mutableListOf() }
        for (item in p["payload"].asList() ?: throw StubError(141, "payload is required")) {
            val change = item.asMap() ?: continue
            val id = change.str("id")
            scope.find(id) ?: throw StubError(101, "Object not found.")
            val quantity = (change["quantity"] as? Number)?.toInt() ?: 1
            val line = cart.find { it["assetId"] == id }
            when (change.str("action") ?: "add") {
                "add" -> if (line != null) line["quantity"] = (line["quantity"] as Number).toInt() + quantity
                         else cart.add(linkedMapOf("assetId" to id, "quantity" to quantity))
                "update" -> when {
                    quantity <= 0 -> cart.remove(line)
                    line != null -> line["quantity"] = quantity
                    else -> cart.add(linkedMapOf("assetId" to id, "quantity" to quantity))
                }
                "remove" -> cart.remove(line)
                else -> throw StubError(141, "Unknown cart action")
            }
        }
        return true
    }

    private fun checkout(scope: Scope): Any {
        val user = scope.user!!
        val lines = cartLines(user)
        if (lines.isEmpty()) return mapOf("success" to false)
        val id = d.newId("o_")
        val url = "${d.baseUrl}/pages/orders/$id"
        val flow = scope.config?.get("features").asMap()?.get("purchase_option_configuration").asMap()
        d.orders.add(0, linkedMapOf(
            "id" to id, "number" to "PO-${1001 + d.orders.size}", "status" to "submitted", "flow_id" to flow?.get("flow_id"),
            "date" to d.now(), "userId" to user["objectId"], "url" to url,
            "assets" to lines.map { mapOf("id" to it["id"], "identifier" to it["identifier"], "type" to it["type"],
                                          "data" to it["data"], "quantity" to it["quantity"]) }
        ))
        d.carts.remove(user["objectId"])
        return mapOf("success" to true, "url" to url, "orderId" to id)
    }

    // Demo

    /** A known code starts that demo; an empty or unknown code starts the guest demo (answered without "code"). */
    private fun startDemo(p: JMap): Any {
        val code = p.str("code")?.trim() ?: ""
        val demo = d.demos.find { code.isNotEmpty() && it.str("code").equals(code, true) }
        val chosen = demo ?: d.demos.find { it["guest"] == true } ?: throw StubError(141, "No demo available")
        val id = d.newId("demo_")
        d.demoSessions[id] = chosen
        val scope = Scope(null, id)
        chosen["assets"].asList().orEmpty().forEach { seedAsset ->
            val asset = deepCopy(seedAsset).asMap()!!
            asset["id"] = d.newId("a_")
            asset["demoId"] = id
            d.events(asset).add(scope.event("create", p.str("platform")))
            d.assets.add(asset)
        }
        val result: JMap = linkedMapOf("identifier" to id, "configuration" to d.parseObject("Configuration", scope.config))
        if (demo != null) result["code"] = demo["code"]
        return result
    }
}
