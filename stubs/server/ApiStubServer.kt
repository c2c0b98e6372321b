// Stand-in for the Rensavex research server, which cannot be had here. It serves the endpoints of
// the app's ApiService under /api/v1/ and keeps all state in memory (lost on stop or reset). Use it
// from the app's tests in the same JVM and for local runs of the app against 127.0.0.1.
package ro.rensavex.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Values served by GET app/latest. */
data class AppLatest(
    val versionCode: Int? = null,
    val versionName: String? = null,
    val downloadUrl: String? = null,
    val message: String? = null,
)

class ApiStubServer(private val requestedPort: Int = 0, private val host: String = "127.0.0.1") {

    companion object {
        const val CONTACT_EMAIL = "contact_email"
        const val PHONE = "phone"
        const val EMAIL_CHANGE = "email_change"

        const val MAX_SENDS_PER_HOUR = 3
        const val MAX_WRONG_TRIES = 5
        const val CODE_TTL_MS = 15 * 60 * 1000L
        const val HOUR_MS = 60 * 60 * 1000L

        val STATUS_TEXT = mapOf(
            "RECEIVED" to "Primită de echipă",
            "IN_REVIEW" to "În analiză",
            "NEEDS_INFO" to "Echipa are o întrebare",
            "PROCESSED" to "Analizată",
            "REJECTED" to "Nu a putut fi folosită",
        )

        /** Reads version_code, version_name, download_url, message from stub.latest.* / STUB_LATEST_*. */
        fun appLatestFromEnvironment(): AppLatest? {
            fun v(key: String) = (System.getProperty("stub.latest.$key")
                ?: System.getenv("STUB_LATEST_" + key.uppercase()))?.takeIf { it.isNotBlank() }
            val latest = AppLatest(v("version_code")?.toIntOrNull(), v("version_name"), v("download_url"), v("message"))
            return latest.takeIf { it != AppLatest() }
        }
    }

    private class ApiError(val status: Int, val code: String) : RuntimeException(code)
    private class Resp(val status: Int, val body: Any?)
    private class Req(val method: String, val path: List<String>, val auth: String?, val contentType: String?, val body: ByteArray)
    private class Route(val method: String, val pattern: List<String>, val needsAuth: Boolean, val handle: (Req, Account?, List<String>) -> Resp)
    private class Part(val name: String, val filename: String?, val data: ByteArray)

    private class Code(val value: String, val sentAt: Long, var wrongTries: Int = 0)

    private class Account(
        val userId: String,
        var email: String,
        var password: String,
        val participantCode: String,
        val ageConfirmed18Plus: Boolean,
        val appTermsAccepted: Boolean,
        val privacyNoticeAcknowledged: Boolean,
        var researchConsent: Boolean,
        var updatesOptIn: Boolean,
    ) {
        var contactOptIn = false
        var viaEmail = false
        var viaPhone = false
        var phone: String? = null
        var emailVerified = false
        var phoneVerified = false
        var pendingEmail: String? = null
        val codes = mutableMapOf<String, Code>()
        val sends = mutableMapOf<String, MutableList<Long>>()
        val sites = mutableMapOf<String, String>()
        val phenomena = mutableMapOf<String, String>()
    }

    private class Evidence(val id: String, val clientEvidenceId: String, val type: String?, val capturedAtExif: String?,
                           val filename: String?, val size: Int)

    private class Question(val id: String, val text: String, val askedAt: String) {
        var answer: String? = null
        var answeredAt: String? = null
    }

    private class Observation(val id: String, val owner: Account, val clientSubmissionId: String, val siteId: String,
                              val phenomenonId: String, val request: JsonObject, val receivedAt: String) {
        var status = "RECEIVED"
        val evidence = mutableMapOf<String, Evidence>()
        val questions = mutableListOf<Question>()
        val openQuestion get() = questions.lastOrNull { it.answer == null }
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val lock = Any()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val observations = mutableListOf<Observation>()
    private val lastCodes = mutableMapOf<Pair<String, String>, String>()
    private val served = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Served by GET app/latest; null serves {}. */
    @Volatile var appLatest: AppLatest? = appLatestFromEnvironment()

    /** Time source for code expiry and rate limits; tests may replace it to move time forward. */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    /** Prints each request and every code sent. */
    @Volatile var verbose = true

    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://$host:$port/"

    fun start(): ApiStubServer = apply {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(host, requestedPort), 0).apply {
            createContext("/") { ex -> serve(ex) }
            this.executor = pool
            start()
        }
        executor = pool
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun reset() = synchronized(lock) {
        accounts.clear(); tokens.clear(); observations.clear(); lastCodes.clear(); served.clear()
        appLatest = appLatestFromEnvironment()
    }

    /** Answers sent since the last reset: all, or those to one request such as "GET me/profile". */
    fun served(request: String? = null): Int = if (request == null) served.values.sum() else served[request] ?: 0

    /** The last code sent to this account on [channel] (CONTACT_EMAIL, PHONE or EMAIL_CHANGE), even if already used. */
    fun lastCode(email: String, channel: String): String? = synchronized(lock) {
        findAccount(email)?.let { lastCodes[it.userId to channel] }
    }

    /** Operator: asks a question on an observation (id or unique id prefix); returns the question id. */
    fun askQuestion(observationId: String, text: String): String = synchronized(lock) {
        require(text.isNotBlank()) { "empty question" }
        val q = Question(newId("q"), text.trim(), now())
        findObservation(observationId).questions += q
        q.id
    }

    /** Operator: sets an observation's processing status, e.g. PROCESSED. */
    fun setStatus(observationId: String, status: String) = synchronized(lock) {
        require(status.isNotBlank()) { "empty status" }
        findObservation(observationId).status = status.trim().uppercase()
    }

    /** Stored state of an account (case-insensitive email), or null if there is none. */
    fun account(email: String): Map<String, Any?>? = synchronized(lock) {
        val a = findAccount(email) ?: return null
        mapOf(
            "user_id" to a.userId, "email" to a.email, "pending_email" to a.pendingEmail,
            "pseudonymous_participant_code" to a.participantCode,
            "age_confirmed_18_plus" to a.ageConfirmed18Plus, "app_terms_accepted" to a.appTermsAccepted,
            "privacy_notice_acknowledged" to a.privacyNoticeAcknowledged, "research_consent" to a.researchConsent,
            "updates_opt_in" to a.updatesOptIn, "contact_opt_in" to a.contactOptIn,
            "contact_via_email" to a.viaEmail, "contact_via_phone" to a.viaPhone, "contact_phone" to a.phone,
            "contact_email_verified" to a.emailVerified, "contact_phone_verified" to a.phoneVerified,
            "active_tokens" to tokens.values.count { it === a },
            "observations" to observations.filter { it.owner === a }.map(::observationState),
        )
    }

    /** Stored state of every observation, oldest first. */
    fun observations(): List<Map<String, Any?>> = synchronized(lock) { observations.map(::observationState) }

    private fun observationState(o: Observation): Map<String, Any?> = mapOf(
        "observation_id" to o.id, "owner_email" to o.owner.email, "client_submission_id" to o.clientSubmissionId,
        "site_id" to o.siteId, "site_type" to o.owner.sites[o.siteId], "phenomenon_id" to o.phenomenonId,
        "processing_status" to o.status, "received_at" to o.receivedAt, "evidence_count" to o.evidence.size,
        "evidence" to o.evidence.values.map {
            mapOf("evidence_id" to it.id, "client_evidence_id" to it.clientEvidenceId, "evidence_type" to it.type,
                "captured_at_exif" to it.capturedAtExif, "filename" to it.filename, "size" to it.size)
        },
        "questions" to o.questions.map {
            mapOf("question_id" to it.id, "question_text" to it.text, "asked_at" to it.askedAt,
                "answer_text" to it.answer, "answered_at" to it.answeredAt)
        },
        "request" to gson.fromJson(o.request, Map::class.java),
    )

    /** Runs one operator command line; returns the text to print. */
    @Suppress("UNCHECKED_CAST")
    fun operator(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        return try {
            when (words[0].lowercase()) {
                "" -> ""
                "list" -> observations().joinToString("\n") { o ->
                    val req = o["request"] as Map<String, Any?>
                    val open = (o["questions"] as List<Map<String, Any?>>).lastOrNull { it["answer_text"] == null }
                    "${o["observation_id"]}  ${o["owner_email"]}  ${o["processing_status"]}  site=${o["site_type"]}  " +
                        "manif=${req["observed_manifestation"]}  evidence=${o["evidence_count"]}" +
                        (open?.let { "  open_question=${it["question_id"]} \"${it["question_text"]}\"" } ?: "")
                }.ifEmpty { "(no observations)" }
                "ask" -> if (words.size < 3) "usage: ask <observation_id> <text...>"
                    else "question ${askQuestion(words[1], line.trim().split(Regex("\\s+"), 3)[2])}"
                "status" -> if (words.size != 3) "usage: status <observation_id> <STATUS>"
                    else { setStatus(words[1], words[2]); "ok" }
                "accounts" -> synchronized(lock) {
                    accounts.joinToString("\n") { "${it.userId}  ${it.email}  ${it.participantCode}  research=${it.researchConsent}" }
                }.ifEmpty { "(no accounts)" }
                "latest" -> {
                    appLatest = if (words.getOrNull(1) == "clear" || words.size < 2) null
                    else AppLatest(words[1].toIntOrNull(), words.getOrNull(2), words.getOrNull(3),
                        words.drop(4).joinToString(" ").ifBlank { null })
                    "app/latest = ${appLatest ?: "{}"}"
                }
                "reset" -> { reset(); "state dropped" }
                else -> "commands: list | accounts | ask <observation_id> <text...> | status <observation_id> <STATUS> | " +
                    "latest <version_code> <version_name> <download_url> [message...] | latest clear | reset"
            }
        } catch (e: IllegalArgumentException) {
            "error: ${e.message}"
        }
    }

    // ---- HTTP plumbing ----

    private fun serve(ex: HttpExchange) {
        val resp = try {
            val raw = ex.requestURI.rawPath
            val body = ex.requestBody.readBytes()
            if (!raw.startsWith("/api/v1/")) throw ApiError(404, "NOT_FOUND")
            val segments = raw.removePrefix("/api/v1/").split("/")
                .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            dispatch(Req(ex.requestMethod.uppercase(), segments, ex.requestHeaders.getFirst("Authorization"),
                ex.requestHeaders.getFirst("Content-Type"), body))
        } catch (e: ApiError) {
            Resp(e.status, mapOf("error" to e.code))
        } catch (e: Exception) {
            e.printStackTrace()
            Resp(500, mapOf("error" to "INTERNAL"))
        }
        if (verbose) println("[stub] ${ex.requestMethod} ${ex.requestURI} -> ${resp.status}")
        ex.use {
            if (resp.body == null) {
                it.sendResponseHeaders(resp.status, -1)
            } else {
                val bytes = gson.toJson(resp.body).toByteArray(Charsets.UTF_8)
                it.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(resp.status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        served.merge("${ex.requestMethod} ${ex.requestURI.path.removePrefix("/api/v1/")}", 1, Int::plus)
    }

    private fun dispatch(req: Req): Resp {
        for (route in routes) {
            if (route.method != req.method || route.pattern.size != req.path.size) continue
            val args = mutableListOf<String>()
            val matches = route.pattern.indices.all { i ->
                val p = route.pattern[i]
                val s = req.path[i]
                if (p == "*") s.isNotEmpty().also { if (it) args += s } else p == s
            }
            if (!matches) continue
            return synchronized(lock) { route.handle(req, if (route.needsAuth) authenticate(req) else null, args) }
        }
        throw ApiError(404, "NOT_FOUND")
    }

    private fun authenticate(req: Req): Account {
        val header = req.auth?.trim() ?: throw ApiError(401, "INVALID_TOKEN")
        if (!header.startsWith("Bearer ", ignoreCase = true)) throw ApiError(401, "INVALID_TOKEN")
        return tokens[header.substring(7).trim()] ?: throw ApiError(401, "INVALID_TOKEN")
    }

    private fun open(method: String, pattern: String, h: (Req) -> Resp) =
        Route(method, pattern.split("/"), false) { r, _, _ -> h(r) }

    private fun authed(method: String, pattern: String, h: (Req, Account, List<String>) -> Resp) =
        Route(method, pattern.split("/"), true) { r, a, args -> h(r, a!!, args) }

    private val routes = listOf(
        open("POST", "auth/register", ::register),
        open("POST", "auth/login", ::login),
        open("GET", "app/latest") { ok(latestJson()) },
        authed("GET", "me/profile") { _, a, _ -> ok(profile(a)) },
        authed("GET", "me/preferences") { _, a, _ -> ok(mapOf("updates_opt_in" to a.updatesOptIn)) },
        authed("PUT", "me/preferences") { r, a, _ ->
            a.updatesOptIn = json(r).bool("updates_opt_in") ?: invalid()
            ok(mapOf("updates_opt_in" to a.updatesOptIn))
        },
        authed("PUT", "me/research") { r, a, _ ->
            a.researchConsent = json(r).bool("participate") ?: invalid()
            ok(mapOf("research_consent" to a.researchConsent))
        },
        authed("PUT", "me/contact", ::putContact),
        authed("POST", "me/contact/email/resend") { _, a, _ ->
            if (!a.contactOptIn || !a.viaEmail) invalid()
            if (!sendCode(a, CONTACT_EMAIL, a.email)) throw ApiError(429, "TOO_MANY")
            noContent()
        },
        authed("POST", "me/contact/email/verify") { r, a, _ ->
            checkCode(a, CONTACT_EMAIL, json(r).str("code"))
            a.emailVerified = true
            noContent()
        },
        authed("POST", "me/contact/phone/send-code") { _, a, _ ->
            val phone = a.phone ?: invalid()
            if (!sendCode(a, PHONE, phone)) throw ApiError(429, "TOO_MANY")
            noContent()
        },
        authed("POST", "me/contact/phone/verify") { r, a, _ ->
            checkCode(a, PHONE, json(r).str("code"))
            a.phoneVerified = true
            noContent()
        },
        authed("POST", "me/email/change", ::changeEmail),
        authed("POST", "me/email/verify", ::verifyEmailChange),
        authed("POST", "me/email/cancel") { _, a, _ ->
            a.pendingEmail = null
            a.codes.remove(EMAIL_CHANGE)
            noContent()
        },
        authed("POST", "me/delete-account") { r, a, _ ->
            if (json(r).str("password") != a.password) throw ApiError(403, "INVALID_PASSWORD")
            accounts.remove(a)
            tokens.values.removeIf { it === a }
            observations.removeIf { it.owner === a }
            lastCodes.keys.removeIf { it.first == a.userId }
            noContent()
        },
        authed("GET", "me/observations") { _, a, _ ->
            ok(mapOf("observations" to observations.filter { it.owner === a }.reversed().map(::myObservation)))
        },
        authed("POST", "me/questions/*/answer", ::answerQuestion),
        authed("GET", "taxonomy") { _, _, _ -> ok(TAXONOMY) },
        authed("POST", "observations", ::createObservation),
        authed("POST", "observations/*/evidence", ::uploadEvidence),
        authed("GET", "submissions/*") { _, a, args ->
            val o = observations.firstOrNull { it.owner === a && it.clientSubmissionId == args[0] }
                ?: throw ApiError(404, "NOT_FOUND")
            ok(mapOf("client_submission_id" to o.clientSubmissionId, "received_at" to o.receivedAt,
                "observation_id" to o.id, "processing_status" to o.status))
        },
    )

    // ---- Handlers ----

    private fun register(r: Req): Resp {
        val j = json(r)
        val email = j.str("email")?.trim().orEmpty()
        val password = j.str("password").orEmpty()
        if (!isEmail(email) || password.length < 8) invalid()
        if (findAccount(email) != null) throw ApiError(409, "EMAIL_ALREADY_REGISTERED")
        val a = Account(
            userId = newId("usr"), email = email, password = password, participantCode = participantCode(),
            ageConfirmed18Plus = j.bool("age_confirmed_18_plus") ?: false,
            appTermsAccepted = j.bool("app_terms_accepted") ?: false,
            privacyNoticeAcknowledged = j.bool("privacy_notice_acknowledged") ?: false,
            researchConsent = j.bool("research_participation_consent") ?: false,
            updatesOptIn = j.bool("updates_opt_in") ?: false,
        )
        accounts += a
        return Resp(201, mapOf("user_id" to a.userId, "token" to newToken(a), "pseudonymous_participant_code" to a.participantCode))
    }

    private fun login(r: Req): Resp {
        val j = json(r)
        val a = findAccount(j.str("email")?.trim().orEmpty())
        if (a == null || a.password != j.str("password")) throw ApiError(401, "INVALID_CREDENTIALS")
        return ok(mapOf("user_id" to a.userId, "token" to newToken(a)))
    }

    private fun putContact(r: Req, a: Account, args: List<String>): Resp {
        val j = json(r)
        val optIn = j.bool("opt_in") ?: false
        val viaEmail = optIn && (j.bool("via_email") ?: false)
        val viaPhone = optIn && (j.bool("via_phone") ?: false)
        if (optIn && !viaEmail && !viaPhone) invalid()
        val phone = if (viaPhone) cleanPhone(j.str("phone")) ?: throw ApiError(400, "INVALID_PHONE") else null
        var emailSent = false
        if (viaEmail && !(a.contactOptIn && a.viaEmail)) {
            a.emailVerified = false
            emailSent = sendCode(a, CONTACT_EMAIL, a.email)
        }
        if (!viaEmail) a.codes.remove(CONTACT_EMAIL)
        if (phone == null || a.phone == null || phoneKey(phone) != phoneKey(a.phone!!)) {
            a.phoneVerified = false
            a.codes.remove(PHONE)
        }
        if (!optIn) a.emailVerified = false
        a.contactOptIn = optIn
        a.viaEmail = viaEmail
        a.viaPhone = viaPhone
        a.phone = phone
        return ok(contact(a) + ("email_confirmation_sent" to emailSent))
    }

    private fun changeEmail(r: Req, a: Account, args: List<String>): Resp {
        val j = json(r)
        if (j.str("password") != a.password) throw ApiError(403, "INVALID_PASSWORD")
        val newEmail = j.str("new_email")?.trim().orEmpty()
        if (!isEmail(newEmail)) throw ApiError(400, "INVALID_EMAIL")
        if (newEmail.equals(a.email, ignoreCase = true)) throw ApiError(400, "SAME_EMAIL")
        if (findAccount(newEmail) != null) throw ApiError(409, "EMAIL_UNAVAILABLE")
        if (!sendCode(a, EMAIL_CHANGE, newEmail)) throw ApiError(429, "TOO_MANY")
        a.pendingEmail = newEmail
        return ok(mapOf("pending_email" to newEmail))
    }

    private fun verifyEmailChange(r: Req, a: Account, args: List<String>): Resp {
        val code = json(r).str("code")
        val pending = a.pendingEmail ?: throw ApiError(400, "CODE_EXPIRED")
        checkCode(a, EMAIL_CHANGE, code)
        a.pendingEmail = null
        if (findAccount(pending) != null) throw ApiError(409, "EMAIL_UNAVAILABLE")
        a.email = pending
        a.emailVerified = true
        a.codes.remove(CONTACT_EMAIL)
        return ok(mapOf("email" to a.email))
    }

    private fun answerQuestion(r: Req, a: Account, args: List<String>): Resp {
        val text = json(r).str("answer_text")?.trim()
        if (text.isNullOrEmpty()) invalid()
        val q = observations.filter { it.owner === a }.flatMap { it.questions }.firstOrNull { it.id == args[0] && it.answer == null }
            ?: throw ApiError(404, "NOT_FOUND")
        q.answer = text
        q.answeredAt = now()
        return noContent()
    }

    private fun createObservation(r: Req, a: Account, args: List<String>): Resp {
        if (!a.researchConsent) throw ApiError(403, "RESEARCH_CONSENT_REQUIRED")
        val j = json(r)
        val csid = j.str("client_submission_id")?.trim()
        if (csid.isNullOrEmpty() || j.str("observed_at").isNullOrBlank() || j.str("observed_manifestation").isNullOrBlank()) invalid()
        observations.firstOrNull { it.owner === a && it.clientSubmissionId == csid }?.let { return ok(created(it, true)) }
        val site = j.obj("site") ?: invalid()
        val siteRef = site.str("existing_site_id")?.takeIf { it.isNotBlank() }
        val newSiteType = site.obj("new_site")?.str("site_type")?.takeIf { it.isNotBlank() }
        val phen = j.obj("phenomenon") ?: invalid()
        val phenRef = phen.str("existing_phenomenon_id")?.takeIf { it.isNotBlank() }
        val newPhenType = phen.obj("new_phenomenon")?.str("phenomenon_type")?.takeIf { it.isNotBlank() }
        if (siteRef != null && siteRef !in a.sites || siteRef == null && newSiteType == null) invalid()
        if (phenRef != null && phenRef !in a.phenomena || phenRef == null && newPhenType == null) invalid()
        val siteId = siteRef ?: newId("site").also { a.sites[it] = newSiteType!! }
        val phenId = phenRef ?: newId("phen").also { a.phenomena[it] = newPhenType!! }
        val o = Observation(newId("obs"), a, csid, siteId, phenId, j.deepCopy(), now())
        observations += o
        return Resp(201, created(o, false))
    }

    private fun created(o: Observation, replay: Boolean) = mapOf(
        "observation_id" to o.id, "client_submission_id" to o.clientSubmissionId, "site_id" to o.siteId,
        "phenomenon_id" to o.phenomenonId, "processing_status" to o.status, "idempotent_replay" to replay,
    )

    private fun uploadEvidence(r: Req, a: Account, args: List<String>): Resp {
        val o = observations.firstOrNull { it.id == args[0] && it.owner === a } ?: throw ApiError(404, "NOT_FOUND")
        val parts = parseMultipart(r.contentType, r.body)
        val file = parts["file"]?.takeIf { it.data.isNotEmpty() } ?: invalid()
        val text = { name: String -> parts[name]?.data?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() } }
        val ceid = text("client_evidence_id") ?: invalid()
        o.evidence[ceid]?.let { return ok(mapOf("evidence_id" to it.id, "idempotent_replay" to true)) }
        val ev = Evidence(newId("ev"), ceid, text("evidence_type") ?: "PHOTO", text("captured_at_exif"), file.filename, file.data.size)
        o.evidence[ceid] = ev
        return Resp(201, mapOf("evidence_id" to ev.id, "idempotent_replay" to false))
    }

    // ---- Helpers ----

    private fun ok(body: Any?) = Resp(200, body)
    private fun noContent() = Resp(204, null)
    private fun invalid(): Nothing = throw ApiError(400, "VALIDATION_ERROR")
    private fun now() = Instant.ofEpochMilli(clock()).truncatedTo(ChronoUnit.SECONDS).toString()

    private fun json(r: Req): JsonObject = try {
        JsonParser.parseString(r.body.toString(Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: Exception) { null } ?: invalid()

    private fun JsonObject.prim(k: String): JsonElement? = get(k)?.takeIf { it.isJsonPrimitive }
    private fun JsonObject.str(k: String): String? = prim(k)?.asString
    private fun JsonObject.bool(k: String): Boolean? = prim(k)?.asJsonPrimitive?.takeIf { it.isBoolean }?.asBoolean
    private fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun isEmail(s: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(s)

    private fun findAccount(email: String) = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun findObservation(idOrPrefix: String): Observation {
        observations.firstOrNull { it.id == idOrPrefix }?.let { return it }
        val matches = observations.filter { it.id.startsWith(idOrPrefix) }
        require(matches.size == 1) { if (matches.isEmpty()) "no observation $idOrPrefix" else "ambiguous id $idOrPrefix" }
        return matches[0]
    }

    private fun randomOf(alphabet: String, n: Int) = (1..n).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    private fun newId(prefix: String) = prefix + "_" + randomOf("0123456789abcdef", 12)
    private fun participantCode(): String {
        while (true) {
            val c = "OBS-" + randomOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 6)
            if (accounts.none { it.participantCode == c }) return c
        }
    }
    private fun newToken(a: Account) = randomOf("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 40).also { tokens[it] = a }

    /** Romanian mobile number after removing separators (07xxxxxxxx, +407xxxxxxxx or 00407xxxxxxxx), or null. */
    private fun cleanPhone(raw: String?): String? {
        val p = raw?.replace(Regex("[\\s\\-.()\\[\\]]"), "") ?: return null
        return p.takeIf { Regex("^(07\\d{8}|\\+407\\d{8}|00407\\d{8})$").matches(it) }
    }
    private fun phoneKey(p: String) = p.takeLast(9)

    /** Sends a fresh code unless [MAX_SENDS_PER_HOUR] were already sent on this channel in the last hour. */
    private fun sendCode(a: Account, channel: String, to: String): Boolean {
        val t = clock()
        val sent = a.sends.getOrPut(channel) { mutableListOf() }
        sent.removeIf { t - it >= HOUR_MS }
        if (sent.size >= MAX_SENDS_PER_HOUR) return false
        sent += t
        val code = randomOf("0123456789", 6)
        a.codes[channel] = Code(code, t)
        lastCodes[a.userId to channel] = code
        val what = when (channel) { PHONE -> "sms"; EMAIL_CHANGE -> "email-change"; else -> "email" }
        println("[stub] $what code for $to: $code")
        return true
    }

    private fun checkCode(a: Account, channel: String, given: String?) {
        val c = a.codes[channel]
        if (c == null || c.wrongTries >= MAX_WRONG_TRIES || clock() - c.sentAt > CODE_TTL_MS) {
            a.codes.remove(channel)
            throw ApiError(400, "CODE_EXPIRED")
        }
        if (given?.trim() != c.value) {
            c.wrongTries++
            throw ApiError(400, "WRONG_CODE")
        }
        a.codes.remove(channel)
    }

    private fun latestJson(): Map<String, Any?> = appLatest?.let {
        mapOf("version_code" to it.versionCode, "version_name" to it.versionName,
            "download_url" to it.downloadUrl, "message" to it.message)
    } ?: emptyMap()

    private fun contact(a: Account) = mapOf(
        "contact_opt_in" to a.contactOptIn, "contact_via_email" to a.viaEmail, "contact_via_phone" to a.viaPhone,
        "contact_phone" to a.phone, "contact_email_verified" to a.emailVerified, "contact_phone_verified" to a.phoneVerified,
    )

    private fun profile(a: Account) = mapOf(
        "pseudonymous_participant_code" to a.participantCode, "research_consent" to a.researchConsent,
        "updates_opt_in" to a.updatesOptIn,
    ) + contact(a) + mapOf("email" to a.email, "pending_email" to a.pendingEmail)

    private fun myObservation(o: Observation): Map<String, Any?> {
        val r = o.request
        return mapOf(
            "observation_id" to o.id, "client_submission_id" to o.clientSubmissionId,
            "observed_at" to r.str("observed_at"), "observed_manifestation" to r.str("observed_manifestation"),
            "evolution_perceived" to r.str("evolution_perceived"), "severity_perceived" to r.str("severity_perceived"),
            "description" to r.str("description"), "processing_status" to o.status, "created_at" to o.receivedAt,
            "site_type" to o.owner.sites[o.siteId], "evidence_count" to o.evidence.size,
            "participant_status" to (STATUS_TEXT[o.status] ?: o.status), "participant_status_code" to o.status,
            "open_question" to o.openQuestion?.let {
                mapOf("question_id" to it.id, "question_text" to it.text, "asked_at" to it.askedAt)
            },
        )
    }

    private fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
        val boundary = contentType?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter("=")?.trim('"')?.takeIf { it.isNotEmpty() } ?: invalid()
        val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableMapOf<String, Part>()
        val first = indexOf(body, delimiter.copyOfRange(2, delimiter.size), 0)
        if (first < 0) invalid()
        var pos = first + delimiter.size - 2
        while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            if (headerEnd < 0) invalid()
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8)
            val end = indexOf(body, delimiter, headerEnd + 4)
            if (end < 0) invalid()
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition:", ignoreCase = true) }.orEmpty()
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val filename = Regex(";\\s*filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (name != null) parts[name] = Part(name, filename, body.copyOfRange(headerEnd + 4, end))
            pos = end + delimiter.size
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (k in needle.indices) if (hay[i + k] != needle[k]) continue@outer
            return i
        }
        return -1
    }
}

private fun cl(vararg pairs: Pair<String, String>) = pairs.map { mapOf("code" to it.first, "label" to it.second) }

private val TAXONOMY = mapOf(
    "taxonomy_version" to "v1.3",
    "site_types" to cl("TEREN" to "Teren", "CLADIRE" to "Clădire / construcție",
        "FANTANA_APA" to "Fântână / apă", "ALTCEVA" to "Altceva"),
    "manifestations_by_site_type" to mapOf(
        "TEREN" to cl("FISURA" to "Crăpătură în pământ", "DEPRESIUNE" to "Groapă sau adâncitură",
            "SEMNE_ALUNECARE" to "Pământul alunecă la vale", "ALTA_MODIFICARE" to "Altceva"),
        "CLADIRE" to cl("FISURA" to "Crăpătură în perete", "PERETE_INCLINAT" to "Perete strâmb sau aplecat",
            "ALTA_DEFORMARE" to "Altceva"),
        "FANTANA_APA" to cl("FANTANA_NIVEL_SCAZUT" to "Fântână: a scăzut apa", "FANTANA_SECATA" to "Fântână: a secat",
            "IZVOR_NOU" to "Izvor: a apărut un izvor nou", "ALTA_OBSERVATIE" to "Altă observație"),
        "ALTCEVA" to cl("ALTA_OBSERVATIE" to "Altă observație (descriere liberă)"),
    ),
    "evolution_options" to cl("NU_STIU" to "Nu știu", "PARE_STABILA" to "Pare stabilă",
        "PARE_SA_SE_AGRAVEZE" to "Pare să se agraveze", "PARE_SA_SE_AGRAVEZE_RAPID" to "Pare să se agraveze rapid"),
    "severity_perceived_options" to cl("MICA" to "Puțin important", "MODERATA" to "Destul de important",
        "IMPORTANTA" to "Important", "FOARTE_IMPORTANTA" to "Foarte important", "NU_POT_APRECIA" to "Nu pot aprecia"),
    "observed_time_precision_options" to cl("EXACT_DATETIME" to "Acum", "EXACT_DATE" to "Astăzi",
        "APPROXIMATE_DATE" to "Altă dată/oră", "UNKNOWN" to "Nu știu exact"),
)

fun main(args: Array<String>) {
    val port = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT"))?.toIntOrNull() ?: 8088
    val host = System.getProperty("stub.host") ?: System.getenv("STUB_HOST") ?: "127.0.0.1"
    val server = ApiStubServer(port, host).start()
    println("[stub] research server stand-in listening on ${server.baseUrl} (API under ${server.baseUrl}api/v1/)")
    println("[stub] " + server.operator("help"))
    while (true) {
        val line = readlnOrNull() ?: break
        server.operator(line).takeIf { it.isNotEmpty() }?.let(::println)
    }
    while (true) Thread.sleep(Long.MAX_VALUE)
}
