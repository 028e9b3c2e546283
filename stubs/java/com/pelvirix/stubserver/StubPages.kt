// Stand-in for the web pages and plain HTTP endpoints around the Parse Server: the media API
// (profile image upload, image download), the ClassLink OAuth authorize page and callback,
// the sign-up page, and the home / support / terms / privacy / order pages.
package com.pelvirix.stubserver

import java.net.URLEncoder

/**
 * Routes the non-Parse paths by their split segments to handlers that read and change the shared
 * StubData and answer with HTML pages, raw image bytes, plain text or redirects. route returns
 * null for any path it does not match, so the caller can answer 404.
 */
internal object StubPages {

    fun route(d: StubData, r: Request, parts: List<String>): Reply? = when {
        parts == listOf("api", "media", "profile") && r.method == "POST" -> uploadImage(d, r)
        parts.size == 3 && parts[0] == "api" && parts[1] == "media" && r.method == "GET" -> {
            val bytes = d.media[parts[2]] ?: throw StubError(404, "No image ${parts[2]}", 404)
            val type = if (parts[2].endsWith(".png")) "image/png" else "image/jpeg"
            Reply(200, type, bytes)
        }
        parts == listOf("classlink", "oauth2", "v2", "auth") -> classlinkAuthorize(d, r)
        parts == listOf("classlink", "callback") ->
            page("Signed In", "<p>ClassLink sign-in is complete. Returning to the app&hellip;</p>")
        parts == listOf("signup") -> signupForm(r.query, null)
        parts == listOf("signup", "submit") -> signup(d, r.query)
        parts == listOf("signup", "complete") ->
            page("Account Created", "<p>Your account for ${esc(r.query["em"] ?: "")} is ready. You can now sign in.</p>")
        parts.size == 3 && parts[0] == "pages" && parts[1] == "orders" -> orderPage(d, parts[2])
        parts.size == 2 && parts[0] == "pages" && parts[1] in infoPages -> page(infoPages.getValue(parts[1]),
            "<p>This is the Pelvirix ${infoPages[parts[1]]} page, served by the local stand-in server.</p>")
        else -> null
    }

    private val infoPages = mapOf("home" to "Home", "support" to "Support", "terms" to "Terms of Service", "privacy" to "Privacy Policy")

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun page(title: String, body: String, status: Int = 200) = Reply.html(
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>", status
    )

    // Media: multipart part "file" with header x-parse-session-token -> the image's URL as the body.
    private fun uploadImage(d: StubData, r: Request): Reply {
        d.sessionUser(r.header("x-parse-session-token"))
        val boundary = r.header("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(";")?.trim('"')
        if (boundary.isNullOrEmpty()) throw StubError(141, "Expected multipart/form-data")
        val text = String(r.body, Charsets.ISO_8859_1)  // one char per byte, so the bytes come back unchanged
        for (part in text.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            if (!headers.contains("name=\"file\"")) continue
            val given = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                ?.filter { it.isLetterOrDigit() || it in "._-" }.orEmpty()
            val name = if (given.isEmpty() || given in d.media) d.newId("img_") + ".jpg" else given
            d.media[name] = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            return Reply.text("${d.baseUrl}/api/media/$name")
        }
        throw StubError(141, "No file part")
    }

    // ClassLink: without "user" a page listing the ClassLink accounts; with it a redirect to
    // {redirect_uri}?code=...&state=...&complete=true ("complete=true" last, as SSOLoginActivity reads it).
    private fun classlinkAuthorize(d: StubData, r: Request): Reply {
        val redirect = r.query["redirect_uri"]
        // This authorize endpoint never checks client_id or scope, unlike a standard OAuth 2.0
        // authorize endpoint, which needs a client_id. It signs in whichever seeded ClassLink
        // account the "user" query parameter names, with no password.
        if (redirect.isNullOrEmpty() || r.query["response_type"] != "code") {
            return page("ClassLink", "<p>Missing redirect_uri or response_type=code.</p>", 400)
        }
        val accounts = d.users.filter { it["classlinkId"] != null }
        val chosen = r.query["user"]?.let { id -> accounts.find { it["classlinkId"] == id } }
            ?: return page("Sign in with ClassLink", accounts.joinToString("", "<ul>", "</ul>") {
                val params = r.query + ("user" to it["classlinkId"] as String)
                val href = "/classlink/oauth2/v2/auth?" + params.entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
                "<li><a href=\"${esc(href)}\">${esc(d.fullName(it))} (${esc(it.str("email") ?: "")})</a></li>"
            })
        val code = d.newId("code_")
        d.classlinkCodes[code] = chosen["objectId"] as String
        val separator = if ('?' in redirect) "&" else "?"
        return Reply.redirect("$redirect${separator}code=${enc(code)}&state=${enc(r.query["state"] ?: "")}&complete=true")
    }

    // Sign-up: the form submits to /signup/submit, which ends at /signup/complete?status=complete&em=<email>.
    private fun signupForm(q: Map<String, String>, error: String?): Reply {
        fun field(name: String, label: String, type: String = "text") =
            "<p><label>$label <input type=\"$type\" name=\"$name\" value=\"${if (type == "password") "" else esc(q[name] ?: "")}\"></label></p>"
        return page("Create Your Account",
            (error?.let { "<p style=\"color:red\" id=\"error\">${esc(it)}</p>" } ?: "") +
                "<form method=\"get\" action=\"/signup/submit\">" +
                field("firstName", "First name") + field("lastName", "Last name") + field("email", "Email", "email") +
                field("password", "Password", "password") +
                "<input type=\"hidden\" name=\"entry\" value=\"${esc(q["entry"] ?: "")}\">" +
                "<p><button type=\"submit\">Create Account</button></p></form>",
            if (error == null) 200 else 400)
    }

    private fun signup(d: StubData, q: Map<String, String>): Reply {
        val email = q["email"]?.trim() ?: ""
        val password = q["password"] ?: ""
        if (!Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}").matches(email)) return signupForm(q, "Please enter a valid email.")
        if (!Regex("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,}$").matches(password)) {
            return signupForm(q, "Passwords need 8 characters with a number, a lower and an upper case letter.")
        }
        // An account that exists but never finished onboarding (e.g. a new ClassLink user) is completed here.
        val user = d.userByLogin(email) ?: linkedMapOf<String, Any?>(
            "objectId" to d.newId("u_"), "username" to email, "email" to email, "profileImageUrl" to "", "data" to linkedMapOf<String, Any?>(),
            "contactPreferences" to linkedMapOf("allEmail" to true, "stockLevelEmail" to true, "allPush" to true, "stockLevelPush" to false,
                "stockLevelSettings" to linkedMapOf("isActive" to false, "time" to "08:00", "days" to mutableListOf<String>())),
            "role" to "standard", "organizationId" to d.signupOrganizationId
        ).also { d.users.add(it) }
        if (user["onboardingComplete"] == true) return signupForm(q, "An account already exists for this email.")
        user["firstName"] = q["firstName"]?.trim() ?: ""
        user["lastName"] = q["lastName"]?.trim() ?: ""
        user["password"] = password
        user["activated"] = true
        user["onboardingComplete"] = true
        return Reply.redirect("/signup/complete?status=complete&em=${enc(email)}")
    }

    private fun orderPage(d: StubData, id: String): Reply {
        val order = d.orders.find { it["id"] == id } ?: throw StubError(404, "No order $id", 404)
        val lines = order["assets"].asList().orEmpty().joinToString("", "<ul>", "</ul>") {
            val line = it.asMap()!!
            "<li>${esc(line.str("identifier") ?: "")} &times; ${line["quantity"]}</li>"
        }
        return page("Purchase Order ${order["number"]}", "<p>Status: ${esc(order.str("status") ?: "")}</p>$lines")
    }
}
