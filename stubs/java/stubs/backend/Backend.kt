// Stands in for the app's backend API (v3.app-host.example: accounts, e-mail codes, tokens, passkeys, orders,
// prices, purchases (granted only for a token Google Play recorded paid), push tokens, integrity challenges, sync
// reports) and routes the bootstrap, CDN, update and beacon hosts to their signed documents. All state is in memory, seeded from stubs/backend-seed.json.
package stubs.backend

import java.io.File
import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

internal fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

internal fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().map { it.jsonObject }

private fun now(): Long = System.currentTimeMillis() / 1000

/** One request as the server saw it. */
internal class Exchange(
    val method: String,
    val host: String,
    val path: String,
    val rawPath: String,
    val header: (String) -> String?,
    val raw: ByteArray,
) {
    /** The request body as a JSON object; empty when the body is not one. */
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
}

/** One response: status, body and its content type. */
internal class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
    constructor(status: Int, json: JsonElement) : this(status, json.toString().encodeToByteArray())
    constructor(json: String) : this(200, json.encodeToByteArray())
}

private class HttpError(val status: Int, message: String) : Exception(message)

private fun envelope(code: Int = 0, data: JsonElement? = null, message: String? = null) = Reply(200, buildJsonObject {
    put("code", code)
    data?.let { put("data", it) }
    message?.let { put("message", it) }
})

private fun codeOnly(code: Int, message: String? = null) = envelope(code, null, message)

private class User(
    val id: Int,
    val email: String,
    val username: String,
    var usergroup: Int,
    var expireTime: Long,
    val dataPlan: Long,
    val used: Pair<Long, Long>,
    val language: String,
    val affBy: String?,
) {
    val uuid = UUID.randomUUID().toString()
    val createdAt = now()
    val devices = LinkedHashSet<String>()
    val passkeys = ArrayList<Passkey>()
    var pushToken: JsonObject? = null
}

private class Passkey(val id: String, val deviceName: String, val spki: ByteArray, var count: Long = 0, var lastUsed: Long = 0)

private class IssuedCode(val code: String, val issuedAt: Long, var attempts: Int = 0)

private class Session(val email: String, val device: String, var access: String, var refresh: String, var accessExpires: Long)

private class Ceremony(val challenge: String, val email: String?, val startedAt: Long = now())

private class Challenge(val email: String, val device: String, val action: String, val expires: Long)

/** The server's state and request handling; every request runs under this object's lock. */
internal class Backend(private val seed: JsonObject, private val dir: File, signer: Signer, hmacSecret: ByteArray) {
    private val docs = SignedDocuments(seed, signer, dir)
    private val beacon = BeaconVerifier(hmacSecret)
    private val google = GoogleTokens(seed.str("googleClientId"))
    private val webAuthn = WebAuthn(seed.str("passkeyRpId"))
    private val random = SecureRandom()
    private val packageName = seed.str("packageName")
    private val users = LinkedHashMap<String, User>()
    private val codes = HashMap<String, IssuedCode>()
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, Session>()
    private val ceremonies = HashMap<String, Ceremony>()
    private val challenges = HashMap<String, Challenge>()
    private val orders = LinkedHashMap<String, JsonObject>()
    private val purchases = HashMap<String, Pair<String, JsonObject>>()
    private val playPurchases = HashMap<String, String>()
    private val syncReports = ArrayList<JsonObject>()
    private val failing = HashSet<String>()
    private var nextUserId = 1
    private var updateMode = seed.obj("update").str("updateMode")

    init {
        seed.list("users").forEach { u ->
            addUser(u.str("email"), u.str("username"), u.long("usergroup").toInt(), now() + u.long("expireDays") * DAY,
                u.long("dataPlan"), u.long("d") to u.long("u"), "en", null)
        }
    }

    /** The last e-mail code issued to [email], if any is outstanding. */
    @Synchronized
    fun lastCode(email: String): String? = codes[email.trim().lowercase()]?.code

    /** A Google ID token for [email] that this server accepts. */
    fun mintGoogleIdToken(email: String): String = google.mint(email)

    /** Makes every access token expire now, so the next authenticated call gets HTTP 401. */
    @Synchronized
    fun expireAccessTokens() = sessions.values.forEach { it.accessExpires = 0 }

    /** Google Play's record of a paid purchase: [token] bought [productId] (what the Play Developer API answers). */
    @Synchronized
    fun recordPlayPurchase(token: String, productId: String) {
        playPurchases[token] = productId
    }

    /** Publishes the seed's update again with its file's `update_mode` set to [mode] ("apk" or "play_store"). */
    @Synchronized
    fun publishUpdate(mode: String) {
        updateMode = mode
    }

    /** Makes the next request to [path] on any host fail with HTTP 503, as an unreachable backend would. */
    @Synchronized
    fun failNext(path: String) {
        failing.add(path)
    }

    /** Answers one request. */
    @Synchronized
    fun handle(x: Exchange): Reply = try {
        if (failing.remove(x.path)) throw HttpError(503, "Service unavailable.")
        route(x)
    } catch (e: HttpError) {
        Reply(e.status, buildJsonObject { put("code", e.status); put("message", e.message) })
    }.also { reply -> File(dir, "requests.log").appendText("${x.method} https://${x.host}${x.path} -> ${reply.status}\n") }

    private fun route(x: Exchange): Reply {
        val call = "${x.method} ${x.path}"
        return when (x.host) {
            SignedDocuments.API_HOST -> api(x, call)
            "assets.bootstrap-host.example", "assets.mirror-host.example" -> when (call) {
                "GET /a/index" -> Reply(docs.bootstrap)
                "GET /m/manifest.json" -> Reply(docs.cdnManifest)
                else -> null
            }
            "beacon.bootstrap-host.example" -> if (call == "POST /r") beacon(x) else null
            "update.vendor.example" -> if (call == "GET /stable/index") Reply(docs.updateIndex) else null
            SignedDocuments.UPDATE_MANIFEST_HOST -> when (call) {
                "GET /stable/${SignedDocuments.MANIFEST_KEY}.json" -> Reply(docs.updateManifest(updateMode))
                "GET ${docs.packagePath}" -> Reply(200, docs.packageFile.readBytes(), "application/vnd.android.package-archive")
                else -> null
            }
            else -> null
        } ?: throw HttpError(404, "No such resource: $call")
    }

    private fun api(x: Exchange, call: String): Reply? {
        val b = x.body
        return when (call) {
            "POST /app/auth/sign" -> codeOnly(emailProblem(b) ?: if (b.email() in users) 3 else 0)
            "POST /app/auth/code" -> codeOnly(emailProblem(b) ?: issueCode(b.email()))
            "POST /app/auth/verify" -> Reply(200, verifyCode(b))
            "POST /app/auth/google/credential" -> Reply(200, googleSignIn(b))
            "POST /app/auth/passkey/options" -> Reply(200, signInOptions())
            "POST /app/auth/passkey/verify" -> Reply(200, passkeySignIn(b))
            "POST /app/auth/refresh" -> Reply(200, refresh(b.str("refresh_token")))
            "GET /app/user" -> envelope(data = authed(x).info())
            "DELETE /app/user" -> deleteUser(authed(x))
            "GET /app/payments/prices" -> envelope(data = authed(x).let { JsonArray(plans()) })
            "POST /app/payments/alipay" -> Reply(200, alphaPay(authed(x), b))
            "POST /app/payments/android" -> Reply(200, androidPurchase(authed(x), b))
            "POST /app/user/passkeys/registration-options" -> Reply(200, registrationOptions(authed(x)))
            "POST /app/user/passkeys/registration-verify" -> registerPasskey(authed(x), b)
            "GET /app/user/passkeys" -> envelope(data = JsonArray(authed(x).passkeys.map { it.summary() }))
            "POST /app/user/push-token" -> authed(x).let { u ->
                if (b.str("token").isBlank()) codeOnly(1, "token is required") else codeOnly(0).also { u.pushToken = b }
            }
            "POST /v1/sync/report" -> authed(x).let {
                if (b.str("stage").isBlank()) codeOnly(1, "stage is required")
                else envelope(data = buildJsonObject { put("accepted", true) }).also { syncReports += b }
            }
            "POST /app/v1/integrity/challenge" -> integrityChallenge(authed(x), b)
            "POST /app/v1/integrity/verify" -> integrityVerify(authed(x), b)
            else -> when {
                x.method == "DELETE" && x.path.startsWith("/app/user/passkeys/") ->
                    authed(x).let { u -> codeOnly(if (u.passkeys.removeIf { it.id == x.path.substringAfterLast('/') }) 0 else 1) }
                x.method == "GET" && x.path.startsWith("/pay/") -> paymentPage(x.path.removePrefix("/pay/"))
                else -> null
            }
        }
    }

    // ----- accounts and e-mail codes -----

    private fun JsonObject.email(): String = str("email").trim().lowercase()

    // Sign / code answers: 4 = not an e-mail address, 1 = domain not allowed.
    private fun emailProblem(b: JsonObject): Int? {
        val email = b.email()
        if (!EMAIL.matches(email)) return 4
        val allowed = (seed["allowedEmailDomains"] as JsonArray).map { (it as JsonPrimitive).content }
        return if (email.substringAfter('@') in allowed) null else 1
    }

    // 0 = a code was issued (and logged to mail.log), 2 = one was issued less than codeResendSeconds ago.
    private fun issueCode(email: String): Int {
        codes[email]?.let { if (now() - it.issuedAt < seed.long("codeResendSeconds")) return 2 }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = IssuedCode(code, now())
        File(dir, "mail.log").appendText("$email $code\n")
        return 0
    }

    // 1 = wrong code, 2 = expired, 3 = too many attempts, 4 = no code was issued; else the login answer.
    private fun verifyCode(b: JsonObject): JsonObject {
        val issued = codes[b.email()] ?: return answer(4, "No code was requested for this e-mail.")
        return when {
            issued.attempts >= seed.long("codeMaxAttempts") -> answer(3, "Too many attempts.")
            now() - issued.issuedAt > seed.long("codeTtlSeconds") -> answer(2, "The code has expired.")
            b.str("verifyCode").trim() != issued.code -> answer(1, "Wrong code.").also { issued.attempts++ }
            else -> login(b.email(), b).also { if (it.str("code") == "0") codes.remove(b.email()) }
        }
    }

    private fun googleSignIn(b: JsonObject): JsonObject =
        try {
            login(google.verify(b.str("idToken")).lowercase(), b)
        } catch (e: CredentialRejected) {
            answer(4, e.message)
        }

    private fun answer(code: Int, message: String?) = buildJsonObject { put("code", code); put("message", message) }

    // Creates the account on first sign-in, then applies the device limit (code 5) and issues tokens.
    private fun login(email: String, b: JsonObject): JsonObject {
        val user = users[email] ?: addUser(email, randomCode(), 0, now() + seed.long("trialDays") * DAY,
            seed.long("trialDataPlanBytes"), 0L to 0L, b.str("language"),
            b.str("refereeCode").takeIf { code -> users.values.any { it.username == code } })
        val device = b.str("deviceUUID")
        val limit = seed.long("deviceLimit").toInt()
        if (device !in user.devices && user.devices.size >= limit) {
            return buildJsonObject {
                put("code", 5)
                put("activeCount", user.devices.size)
                put("limit", limit)
                put("message", "Device limit reached.")
            }
        }
        user.devices += device
        val session = Session(email, device, "", "", 0)
        return buildJsonObject { put("code", 0); put("params", rotate(session)) }
    }

    private fun addUser(email: String, username: String, group: Int, expire: Long, plan: Long, used: Pair<Long, Long>,
                        language: String, affBy: String?): User =
        User(nextUserId++, email.lowercase(), username, group, expire, plan, used, language.ifBlank { "en" }, affBy)
            .also { users[it.email] = it }

    private fun randomCode(): String = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

    private fun token(): String = b64url(ByteArray(32).also(random::nextBytes))

    // Gives [s] a new token pair (the old pair stops working) and returns it as AuthTokens.
    private fun rotate(s: Session): JsonObject {
        sessions.remove(s.access)
        refreshTokens.remove(s.refresh)
        s.access = token()
        s.refresh = token()
        s.accessExpires = now() + seed.long("accessTokenSeconds")
        sessions[s.access] = s
        refreshTokens[s.refresh] = s
        return buildJsonObject { put("accessToken", s.access); put("refreshToken", s.refresh) }
    }

    private fun refresh(token: String): JsonObject {
        val s = refreshTokens[token]?.takeIf { it.email in users } ?: throw HttpError(401, "Unknown refresh token.")
        return rotate(s)
    }

    private fun authed(x: Exchange): User {
        val token = x.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val s = sessions[token]?.takeIf { it.accessExpires > now() } ?: throw HttpError(401, "Unauthorized.")
        return users[s.email] ?: throw HttpError(401, "Unauthorized.")
    }

    private fun User.info() = buildJsonObject {
        put("id", id)
        put("email", email)
        put("uuid", uuid)
        put("username", username)
        put("usergroup", usergroup)
        put("status", 1)
        put("dataPlan", dataPlan)
        put("d", used.first)
        put("u", used.second)
        put("expireTime", expireTime)
        put("createdAt", createdAt)
        put("language", language)
        affBy?.let { put("affBy", it) }
        put("affBalance", 0.0)
    }

    private fun deleteUser(user: User): Reply {
        users.remove(user.email)
        codes.remove(user.email)
        sessions.values.removeIf { it.email == user.email }
        refreshTokens.values.removeIf { it.email == user.email }
        ceremonies.values.removeIf { it.email == user.email }
        return codeOnly(0)
    }

    // ----- passkeys -----

    // A WebAuthn ceremony: a session id and options around a fresh challenge (the app's PasskeyOptionsResponse).
    private fun ceremony(email: String?, options: (String) -> JsonObject): JsonObject {
        val id = UUID.randomUUID().toString()
        val challenge = webAuthn.challenge()
        ceremonies[id] = Ceremony(challenge, email)
        return buildJsonObject { put("sessionId", id); put("options", options(challenge)) }
    }

    private fun signInOptions() = ceremony(null) { challenge ->
        buildJsonObject {
            put("challenge", challenge)
            put("rpId", seed.str("passkeyRpId"))
            put("timeout", CEREMONY_SECONDS * 1000)
            put("userVerification", "preferred")
            put("allowCredentials", JsonArray(emptyList()))
        }
    }

    private fun registrationOptions(user: User) = ceremony(user.email) { challenge ->
        buildJsonObject {
            put("challenge", challenge)
            put("rp", buildJsonObject { put("id", seed.str("passkeyRpId")); put("name", "ZalviFen") })
            put("user", buildJsonObject {
                put("id", b64url(user.uuid.encodeToByteArray()))
                put("name", user.email)
                put("displayName", user.email)
            })
            put("pubKeyCredParams", buildJsonArray { add(buildJsonObject { put("type", "public-key"); put("alg", -7) }) })
            put("timeout", CEREMONY_SECONDS * 1000)
            put("attestation", "none")
            put("authenticatorSelection", buildJsonObject {
                put("residentKey", "required")
                put("requireResidentKey", true)
                put("userVerification", "preferred")
            })
            put("excludeCredentials", JsonArray(user.passkeys.map { p ->
                buildJsonObject { put("type", "public-key"); put("id", p.id) }
            }))
        }
    }

    // A ceremony can be used once, by its owner (null for sign-in), within CEREMONY_SECONDS.
    private fun takeCeremony(id: String, email: String?): Ceremony? =
        ceremonies.remove(id)?.takeIf { it.email == email && now() - it.startedAt <= CEREMONY_SECONDS }

    private fun registerPasskey(user: User, b: JsonObject): Reply {
        val ceremony = takeCeremony(b.str("sessionId"), user.email) ?: return codeOnly(1, "Unknown or expired passkey session.")
        val (id, spki) = try {
            webAuthn.register(b.obj("response"), ceremony.challenge)
        } catch (e: CredentialRejected) {
            return codeOnly(2, "Passkey rejected: ${e.message}")
        }
        if (users.values.any { u -> u.passkeys.any { it.id == id } }) return codeOnly(3, "Passkey already registered.")
        user.passkeys += Passkey(id, b.str("deviceName"), spki)
        return codeOnly(0)
    }

    private fun passkeySignIn(b: JsonObject): JsonObject {
        val ceremony = takeCeremony(b.str("sessionId"), null) ?: return answer(4, "Unknown or expired passkey session.")
        val credential = b.obj("response")
        val (user, passkey) = users.values.firstNotNullOfOrNull { u ->
            u.passkeys.find { it.id == credential.str("id") }?.let { u to it }
        } ?: return answer(4, "Unknown passkey.")
        try {
            passkey.count = webAuthn.authenticate(credential, ceremony.challenge, passkey.spki, passkey.count)
        } catch (e: CredentialRejected) {
            return answer(4, "Passkey rejected: ${e.message}")
        }
        passkey.lastUsed = now()
        return login(user.email, b)
    }

    private fun Passkey.summary() = buildJsonObject { put("id", id); put("deviceName", deviceName); put("lastUsed", lastUsed) }

    // ----- payments -----

    private fun plans(): List<JsonObject> = seed.list("rmbPlans").map { p ->
        val discount = (p["discount"] as? JsonPrimitive)?.content?.toDouble() ?: 1.0
        val rmb = p.str("rmb").toDouble()
        JsonObject(p + mapOf("discount" to JsonPrimitive(discount), "discountedRmb" to JsonPrimitive(Math.round(rmb * discount * 100) / 100.0)))
    }

    // Records an unpaid order and answers its checkout page on this server.
    private fun alphaPay(user: User, b: JsonObject): JsonObject {
        val plan = plans().find { it.str("sku") == b.str("sku") } ?: return answer(2, "Unknown plan.")
        val payType = b.str("payType").ifBlank { "ALIPAY" }
        if (payType !in setOf("ALIPAY", "WECHAT")) return answer(3, "Unsupported pay type.")
        val orderId = "AP" + System.currentTimeMillis() + random.nextInt(1000)
        orders[orderId] = buildJsonObject {
            put("orderId", orderId)
            put("email", user.email)
            put("sku", plan.str("sku"))
            put("amountRmb", plan.getValue("discountedRmb"))
            put("payType", payType)
            put("callback", b.str("callback"))
            put("status", "unpaid")
        }
        return buildJsonObject { put("code", 0); put("orderId", orderId); put("url", "https://${SignedDocuments.API_HOST}/pay/$orderId") }
    }

    private fun paymentPage(orderId: String): Reply {
        val order = orders[orderId] ?: throw HttpError(404, "Unknown order.")
        val html = "<!doctype html><title>Order $orderId</title><h1>Order $orderId</h1>" +
            "<p>${order.str("sku")}: ${order.str("amountRmb")} RMB by ${order.str("payType")}</p>" +
            "<p>Status: ${order.str("status")}</p>"
        return Reply(200, html.encodeToByteArray(), "text/html; charset=utf-8")
    }

    // Grants the product's months once per purchase token, to the account that bought it.
    private fun androidPurchase(user: User, r: JsonObject): JsonObject {
        val months = seed.obj("androidProducts").long(r.str("productId")).toInt()
        val token = r.str("purchaseToken")
        val originalToken = runCatching { Json.parseToJsonElement(r.str("originalJson")).jsonObject.str("purchaseToken") }.getOrDefault("")
        val problem = when {
            months <= 0 -> "Unknown product."
            r.str("packageName") != packageName -> "Package name mismatch."
            r.str("purchaseState") != "1" -> "Purchase is not in the PURCHASED state."
            token.isBlank() || (originalToken.isNotBlank() && originalToken != token) -> "Bad purchase token."
            // Google Play's record here is only the product that recordPlayPurchase stored for the
            // token. The Play Developer API also reports the purchase's own state, acknowledgement
            // and consumption for a token, and none of these is looked up. So a token recorded
            // once stays valid for its product for as long as the server runs.
            playPurchases[token] != r.str("productId") -> "Purchase not found on Google Play."
            r.str("obfuscatedAccountId").let { it.isNotBlank() && it != user.uuid } -> "Purchase belongs to another account."
            purchases[token]?.first?.let { it != user.email } == true -> "Purchase belongs to another account."
            else -> null
        }
        if (problem != null) return answer(1, problem)
        purchases[token]?.let { return JsonObject(it.second + ("processed" to JsonPrimitive(false)) + ("alreadyProcessed" to JsonPrimitive(true))) }
        user.expireTime = maxOf(now(), user.expireTime) + months * 30 * DAY
        user.usergroup = maxOf(user.usergroup, 1)
        val answer = buildJsonObject {
            put("code", 0)
            put("orderId", r.str("orderId"))
            put("processed", true)
            put("planSku", r.str("productId"))
            put("months", months)
            put("expireTime", user.expireTime)
        }
        purchases[token] = user.email to answer
        return answer
    }

    // ----- integrity and reports -----

    private fun integrityChallenge(user: User, b: JsonObject): Reply {
        val id = UUID.randomUUID().toString()
        challenges[id] = Challenge(user.email, b.str("deviceUUID"), b.str("action"), now() + CEREMONY_SECONDS)
        return envelope(data = buildJsonObject {
            put("challenge_id", id)
            put("request_hash", b64url(sha256("$id|${b.str("deviceUUID")}|${b.str("action")}|${token()}".encodeToByteArray())))
            put("expires_in", CEREMONY_SECONDS)
            put("mode", "report_only")
        })
    }

    // Report-only: the verdict is recorded as untrusted, because no Play Integrity token can be verified here.
    private fun integrityVerify(user: User, b: JsonObject): Reply {
        val c = challenges.remove(b.str("challenge_id"))?.takeIf { it.email == user.email && it.expires >= now() }
            ?: return codeOnly(1, "Unknown or expired integrity challenge.")
        if (c.device != b.str("deviceUUID") || c.action != b.str("action")) return codeOnly(2, "Challenge was issued for another device or action.")
        val reason = when {
            b.str("packageName") != packageName -> "package_mismatch"
            b.str("token").isBlank() -> b.str("failure_reason").ifBlank { "no_token" }
            else -> "token_not_verifiable"
        }
        return envelope(data = buildJsonObject {
            put("decision", "allow")
            put("risk", if (reason == "package_mismatch") "high" else "unknown")
            put("trusted", false)
            put("reason", reason)
        })
    }

    private fun beacon(x: Exchange): Reply {
        beacon.reject(x.rawPath, x.header, x.raw)?.let { throw HttpError(401, it) }
        val events = x.body["events"] as? JsonArray
        if (events == null || x.body.str("install_id") != x.header("X-Install-Id")) throw HttpError(400, "Bad batch.")
        return Reply(200, buildJsonObject { put("accepted", events.size) })
    }

    private companion object {
        const val DAY = 86_400L
        const val CEREMONY_SECONDS = 300L
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
