// A stand-in for the app's server (the Dalvemex API) and for the Spotify Web API, which cannot be
// had here. It keeps everything in memory, seeded from stub-data.json, listens on loopback only,
// and start() points the app's settings dalvemex.api.url and dalvemex.spotify.url at it.
package nl.dalvemex.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StubServer {
    /** An account; profile holds the user's fields by their JSON names (hobbies etc. as ids). */
    class Account(val id: Int, val email: String, var password: String, val profile: JsonObject) {
        var verified = true
        var hasPlus = false
        var fbToken: String? = null
        var pushToken: String? = null
        var avatar: Int? = null
        val media = mutableListOf<Int>()
        /** Judged account id -> liked. */
        val judged = mutableMapOf<Int, Boolean>()
        val judgedAt = mutableListOf<Long>()
        var suggestion: Int? = null
    }

    class Media(val id: Int, val owner: Int, val type: String, val bytes: ByteArray)
    class Msg(val id: Int, val from: Int, val text: String, val at: Long)
    class Chat(val id: Int, val users: List<Int>) {
        val messages = mutableListOf<Msg>()
        /** Account id -> id of the last message it has read. */
        val read = mutableMapOf<Int, Int>()
        val blockers = mutableSetOf<Int>()
    }

    /** Judgements allowed per 24 hours to an account without Plus. */
    var likeLimit = 25
    val accounts = mutableListOf<Account>()
    val chats = mutableListOf<Chat>()
    val media = mutableMapOf<Int, Media>()
    /** Mails "sent": address to subject. */
    val mails = mutableListOf<Pair<String, String>>()
    /** Plus checkouts started; none is ever paid. */
    val payments = mutableListOf<Map<String, Any>>()
    lateinit var apiUrl: String

    private const val DAY = 86_400_000L
    private val PROFILE = listOf("name", "date_of_birth", "church_id", "job", "study", "study_level_id", "bio", "hobbies",
        "religion_meaning", "living_situation", "languages", "children", "favorite_album", "latitude", "longitude")
    private val FILTERS = listOf("minimum_age", "maximum_age", "maximum_distance", "preferred_churches")
    private val SETTINGS = listOf("notifications_email", "notifications_push")
    private val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM40+ECAAO8AZk6emBDAAAAAElFTkSuQmCC")
    private val gson = Gson()
    private val tokens = mutableMapOf<String, Pair<Int, Long>>()
    private val spotifyTokens = mutableMapOf<String, Long>()
    private var data = JsonObject()
    private var nextId = 1
    private var server: MockWebServer? = null

    /** Loads fresh state, binds a free loopback port and points the app at it. */
    fun start() {
        reset()
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING
        val s = MockWebServer()
        s.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        })
        s.start(InetAddress.getLoopbackAddress(), 0)
        server = s
        apiUrl = HttpUrl.Builder().scheme("http").host(InetAddress.getLoopbackAddress().hostAddress).port(s.port).build().toString()
        System.setProperty("dalvemex.api.url", apiUrl)
        System.setProperty("dalvemex.spotify.url", apiUrl + "spotify/")
    }

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    fun account(email: String) = accounts.find { it.email == email }

    /** A valid API token for the account, as a login would give. */
    fun issueToken(email: String) = token(account(email)!!)["access_token"] as String

    fun expireSpotifyTokens() = spotifyTokens.replaceAll { _, _ -> 0L }

    private fun reset() {
        data = JsonParser().parse(StubServer::class.java.getResource("/stub-data.json")!!.readText()).asJsonObject
        listOf(accounts, chats, mails, payments).forEach { it.clear() }
        listOf(media, tokens, spotifyTokens).forEach { it.clear() }
        nextId = 1
        likeLimit = 25
        val seeds = data.getAsJsonArray("accounts").map { it.asJsonObject }
        for (s in seeds) {
            val profile = s.deepCopy().apply { listOf("email", "password", "photos", "likes").forEach { remove(it) } }
            val a = Account(nextId++, s["email"].asString, s["password"].asString, profile)
            repeat(s["photos"].asInt) { a.media += addMedia(a, "image/png", PNG) }
            a.avatar = a.media.firstOrNull()
            accounts += a
        }
        for (s in seeds) s.getAsJsonArray("likes").forEach { account(s["email"].asString)!!.judged[account(it.asString)!!.id] = true }
        for (c in data.getAsJsonArray("conversations").map { it.asJsonObject }) {
            val chat = Chat(nextId++, c.getAsJsonArray("between").map { account(it.asString)!!.id })
            c.getAsJsonArray("messages").map { it.asJsonArray }.forEach {
                chat.messages += Msg(nextId++, account(it[0].asString)!!.id, it[1].asString, System.currentTimeMillis())
            }
            c.getAsJsonArray("read_by").forEach { chat.read[account(it.asString)!!.id] = chat.messages.last().id }
            chats += chat
        }
    }

    private fun addMedia(a: Account, type: String, bytes: ByteArray) = Media(nextId++, a.id, type, bytes).also { media[it.id] = it }.id

    @Synchronized
    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl
        val seg = url.pathSegments().filter { it.isNotEmpty() }
        val bytes = r.body.readByteArray()
        val type = r.getHeader("Content-Type") ?: ""
        val params = url.queryParameterNames().associateWith { url.queryParameter(it)!! }.toMutableMap()
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
        if (type.startsWith("application/x-www-form-urlencoded")) {
            String(bytes).split("&").filter { "=" in it }.forEach {
                val (k, v) = it.split("=", limit = 2).map { p -> URLDecoder.decode(p, "UTF-8") }
                params[k] = v
            }
        }
        if (type.startsWith("multipart/")) {
            val raw = String(bytes, Charsets.ISO_8859_1)
            raw.split("--" + type.substringAfter("boundary=").trim('"')).drop(1).dropLast(1).forEach { part ->
                val (head, body) = part.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
                val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
                val content = body.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                if ("filename=" in head) files[name] = (Regex("Content-Type: (.+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.trim() ?: "image/png") to content
                else params[name] = String(content)
            }
        }
        val json = if (type.startsWith("application/json")) JsonParser().parse(String(bytes)).asJsonObject else JsonObject()
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        if (seg.firstOrNull() == "spotify") return spotify(r.method, seg.drop(1), params, token)

        val id = seg.firstOrNull { it.all(Char::isDigit) }?.toInt()
        val route = r.method + " /" + seg.joinToString("/") { if (it.all(Char::isDigit)) "#" else it }
        when (route) {
            "POST /register" -> return register(json)
            "POST /login" -> {
                val a = account(params["email"].orEmpty().trim().lowercase())
                return if (a != null && a.password == params["password"]) reply(200, token(a))
                else reply(401, mapOf("error" to "De inloggegevens zijn onjuist"))
            }
            "POST /login/facebook" -> {
                val a = accounts.find { it.fbToken != null && it.fbToken == json.str("access_token") }
                return if (a != null) reply(200, token(a)) else reply(404, mapOf("error" to "Er is geen account met dit Facebook-account"))
            }
            "POST /password/forgot" -> {
                val a = account(params["email"].orEmpty().trim().lowercase())
                    ?: return fail(200, "Er is geen account met dit e-mailadres")
                mails += a.email to "Wachtwoord herstellen"
                return ok("We hebben een e-mail gestuurd naar ${a.email} om je wachtwoord te herstellen.")
            }
            "GET /churches" -> return reply(200, data["churches"])
            "GET /study-levels" -> return reply(200, data["study_levels"])
            "GET /hobbies" -> return reply(200, data["hobbies"])
            "GET /media/#/image" -> return media[id]?.let { MockResponse().setHeader("Content-Type", it.type).setBody(Buffer().write(it.bytes)) }
                ?: fail(404, "Deze foto bestaat niet")
        }

        val me = tokens[token]?.takeIf { it.second > System.currentTimeMillis() }?.let { t -> accounts.find { it.id == t.first } }
            ?: return fail(401, "Niet ingelogd")
        val chat = chats.find { it.id == id && me.id in it.users }
        val ownMedia = media[id]?.takeIf { it.owner == me.id }
        return when (route) {
            "GET /user" -> reply(200, userJson(me, me))
            "PUT /user" -> {
                val p = me.profile.deepCopy().also { copy(json, it, PROFILE) }
                val errors = validate(p)
                if (errors.isNotEmpty()) reply(422, mapOf("errors" to errors)) else ok().also { copy(p, me.profile, PROFILE) }
            }
            "PUT /user/filters" -> ok().also { copy(json, me.profile, FILTERS) }
            "PUT /user/settings" -> ok().also { copy(json, me.profile, SETTINGS) }
            "POST /user/push-token" -> ok().also { me.pushToken = params["token"] }
            "POST /user/verification" -> if (me.verified) ok("Je e-mailadres is al bevestigd.") else {
                mails += me.email to "Bevestig je e-mailadres"
                ok("We hebben een nieuwe bevestigingsmail gestuurd naar ${me.email}.")
            }
            "DELETE /user" -> {
                accounts.remove(me)
                tokens.values.removeIf { it.first == me.id }
                chats.removeIf { me.id in it.users }
                media.values.removeIf { it.owner == me.id }
                ok("Je account is verwijderd.")
            }
            "POST /logout" -> ok().also { tokens.remove(token) }
            "GET /suggestion" -> reply(200, suggestion(me))
            "POST /suggestion/judge" -> judge(me, params["judgement"])
            "GET /conversations" -> reply(200, chats.filter { me.id in it.users }
                .sortedByDescending { it.messages.lastOrNull()?.id ?: it.id }.map { chatJson(it, me, false) })
            "GET /conversations/#" -> chat?.let {
                it.read[me.id] = it.messages.lastOrNull()?.id ?: 0
                reply(200, chatJson(it, me, true))
            } ?: fail(404, "Dit gesprek bestaat niet")
            "POST /conversations/#/messages" -> when {
                chat == null -> reply(404, mapOf("status" to false))
                chat.blockers.isNotEmpty() -> reply(403, mapOf("status" to false))
                params["text"].isNullOrBlank() -> reply(422, mapOf("status" to false))
                else -> {
                    chat.messages += Msg(nextId++, me.id, params["text"]!!, System.currentTimeMillis())
                    chat.read[me.id] = chat.messages.last().id
                    reply(200, mapOf("status" to true))
                }
            }
            "POST /conversations/#/block" -> chat?.let {
                if (params["block"] == "1") it.blockers += me.id else it.blockers -= me.id
                ok()
            } ?: fail(404, "Dit gesprek bestaat niet")
            "POST /media" -> files["image"]?.let { (t, b) ->
                val m = addMedia(me, t, b)
                me.media += m
                if (params.containsKey("avatar")) me.avatar = m
                reply(200, listOf(mediaJson(m)))
            } ?: reply(422, mapOf("errors" to mapOf("image" to listOf("Kies een afbeelding"))))
            "DELETE /media/#" -> ownMedia?.let {
                media.remove(it.id)
                me.media.remove(it.id)
                if (me.avatar == it.id) me.avatar = null
                ok()
            } ?: fail(404, "Deze foto bestaat niet")
            "POST /media/#/avatar" -> ownMedia?.let { me.avatar = it.id; ok() }
                ?: fail(404, "Deze foto bestaat niet")
            "GET /plus/issuers" -> reply(200, data["ideal_issuers"])
            "POST /plus/purchase" -> {
                val product = params["product_id"]
                val issuer = data.getAsJsonArray("ideal_issuers").find { it.asJsonObject.str("id") == params["ideal_issuer_id"] }
                if (issuer == null || data.getAsJsonArray("plus_products").none { it.asString == product }) {
                    reply(422, mapOf("errors" to mapOf("product_id" to listOf("Kies een product en een bank"))))
                } else {
                    payments += mapOf("id" to nextId, "email" to me.email, "product_id" to product!!, "ideal_issuer_id" to params["ideal_issuer_id"]!!, "status" to "open")
                    reply(200, mapOf("checkout_url" to "${apiUrl}checkout/${nextId++}"))
                }
            }
            else -> fail(404, "Niet gevonden")
        }
    }

    private fun register(body: JsonObject): MockResponse {
        val p = JsonObject().also { copy(body, it, PROFILE + "gender") }
        val errors = validate(p)
        val add = { k: String, m: String -> errors.getOrPut(k) { mutableListOf() }.add(m) }
        val email = body.str("email")?.trim()?.lowercase()
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) add("email", "Vul een geldig e-mailadres in")
        else if (account(email) != null) add("email", "Dit e-mailadres is al in gebruik")
        if ((body.str("password")?.length ?: 0) < 6) add("password", "Je wachtwoord moet minimaal 6 tekens hebben")
        if (p.int("gender") !in 1..2) add("gender", "Kies je geslacht")
        if (body["terms_accepted"]?.asBoolean != true) add("terms_accepted", "Je moet de voorwaarden accepteren")
        if (errors.isNotEmpty()) return reply(422, mapOf("errors" to errors))

        val a = Account(nextId++, email!!, body.str("password")!!, p)
        listOf("minimum_age" to 18, "maximum_age" to 99, "maximum_distance" to 100, "notifications_email" to 1, "notifications_push" to 1)
            .forEach { (k, v) -> p.addProperty(k, v) }
        p.add("preferred_churches", gson.toJsonTree(listOf<Int>()))
        a.fbToken = body.str("fb_access_token")
        a.verified = a.fbToken != null
        if (!a.verified) mails += email to "Bevestig je e-mailadres"
        accounts += a
        return reply(200, token(a))
    }

    /** Field errors of a profile, keyed as the app's RegisterErrorResponse names them. */
    private fun validate(p: JsonObject): MutableMap<String, MutableList<String>> {
        val errors = linkedMapOf<String, MutableList<String>>()
        val add = { k: String, m: String -> errors.getOrPut(k) { mutableListOf() }.add(m) }
        if (p.str("name").isNullOrBlank()) add("name", "Vul je voornaam in")
        val age = age(p)
        if (age == null) add("date_of_birth", "Vul je geboortedatum in") else if (age < 18) add("date_of_birth", "Je moet minimaal 18 jaar oud zijn")
        if (find("churches", p.int("church_id")) == null) add("church", "Kies je kerkstroming")
        if (p.str("job").isNullOrBlank() && p.str("study").isNullOrBlank()) add("job", "Vul je baan of studie in")
        if (ids(p, "hobbies").mapNotNull { find("hobbies", it) }.size < 3) add("hobbies", "Kies minimaal 3 hobby's/interesses")
        return errors
    }

    private fun candidates(me: Account) = accounts.filter { o ->
        val age = age(o.profile)
        val distance = me.profile.int("maximum_distance")?.let { max -> km(me, o)?.let { it <= max } } ?: true
        val churches = ids(me.profile, "preferred_churches")
        o !== me && o.id !in me.judged && distance && age != null &&
            age in (me.profile.int("minimum_age") ?: 18)..(me.profile.int("maximum_age") ?: 99) &&
            (churches.isEmpty() || o.profile.int("church_id") in churches)
    }

    /** Keeps handing out the same suggestion until it is judged or falls outside the filters. */
    private fun suggestion(me: Account): Map<String, Any?> {
        val list = candidates(me)
        val next = list.find { it.id == me.suggestion } ?: list.firstOrNull()
        me.suggestion = next?.id
        return if (next == null) mapOf("type" to "message", "message" to "Er zijn geen nieuwe mensen binnen je filters. Pas je filters aan om meer mensen te zien.")
        else mapOf("type" to "profile", "data" to userJson(next, me))
    }

    private fun judge(me: Account, judgement: String?): MockResponse {
        val other = accounts.find { it.id == me.suggestion }
        if (other == null) return fail(200, "Er is geen suggestie om te beoordelen")
        if (!me.verified) return reply(200, mapOf("code" to "email_verification", "message" to "Bevestig eerst je e-mailadres"))
        val now = System.currentTimeMillis()
        me.judgedAt.removeAll { it <= now - DAY }
        if (!me.hasPlus && me.judgedAt.size >= likeLimit) {
            return reply(200, mapOf("code" to "limit_reached", "limit_ends" to iso((me.judgedAt.firstOrNull() ?: now) + DAY),
                "message" to "Je hebt het maximale aantal beoordelingen voor vandaag bereikt"))
        }
        me.judgedAt += now
        me.judged[other.id] = judgement == "like"
        me.suggestion = null
        val chat = if (judgement == "like" && other.judged[me.id] == true) Chat(nextId++, listOf(me.id, other.id)).also { chats += it } else null
        return reply(200, mapOf("match" to (chat != null), "conversation_id" to chat?.id, "new_suggestion" to suggestion(me)))
    }

    private fun spotify(method: String, seg: List<String>, params: Map<String, String>, token: String?): MockResponse {
        val now = System.currentTimeMillis()
        // Any POST here gets a fresh one-hour token, with no client credentials or grant_type
        // checked; the Spotify Accounts service turns down a token request that lacks client
        // authentication.
        if (method == "POST" && seg == listOf("api", "token")) {
            val t = UUID.randomUUID().toString()
            spotifyTokens[t] = now + 3_600_000
            return reply(200, mapOf("access_token" to t, "token_type" to "Bearer", "expires_in" to 3600))
        }
        // An unknown token and an expired one get the same 401 message here, while Spotify's Web
        // API reports an expired token with its own message, "The access token expired".
        if ((spotifyTokens[token] ?: 0L) <= now) return reply(401, mapOf("error" to mapOf("status" to 401, "message" to "Invalid access token")))
        val songs = data.getAsJsonArray("songs").map { it.asJsonObject }
        val q = params["q"].orEmpty().lowercase()
        return when {
            // Search here ignores type, limit and offset and returns only tracks.items, without
            // Spotify's paging fields. An empty or missing q matches every seeded song, because
            // the empty string is contained in every name. Spotify's search requires both q and
            // type and answers 400 when either is missing.
            seg == listOf("v1", "search") -> reply(200, mapOf("tracks" to mapOf("items" to songs.filter { s ->
                q in s.str("name")!!.lowercase() || s.getAsJsonArray("artists").any { q in it.asJsonObject.str("name")!!.lowercase() }
            })))
            seg.size == 3 && seg[1] == "tracks" -> songs.find { it.str("id") == seg[2] }?.let { reply(200, it) }
                ?: reply(404, mapOf("error" to mapOf("status" to 404, "message" to "Non existing id")))
            else -> reply(404, mapOf("error" to mapOf("status" to 404, "message" to "Service not found")))
        }
    }

    /** The user as the app reads it; e-mail only for oneself, distance only for others. */
    private fun userJson(a: Account, viewer: Account): JsonObject {
        val o = a.profile.deepCopy()
        val put = { k: String, v: Any? -> o.add(k, gson.toJsonTree(v)) }
        put("id", a.id)
        put("has_plus", a.hasPlus)
        if (a === viewer) put("email", a.email) else put("distance", km(a, viewer)?.let { maxOf(5.0, Math.round(it).toDouble()) })
        put("church", find("churches", o.int("church_id")))
        put("study_level", find("study_levels", o.int("study_level_id")))
        put("hobbies", ids(o, "hobbies").mapNotNull { find("hobbies", it) })
        put("preferred_churches", ids(o, "preferred_churches").mapNotNull { find("churches", it) })
        put("avatar", a.avatar?.let { mediaJson(it) })
        put("media", a.media.map { mediaJson(it) })
        put("age", age(o))
        return o
    }

    private fun chatJson(c: Chat, me: Account, withMessages: Boolean): Map<String, Any?> {
        val other = accounts.first { it.id == c.users.first { u -> u != me.id } }
        val msg = { m: Msg -> mapOf("id" to m.id, "text" to m.text, "from_id" to m.from, "created_at" to iso(m.at)) }
        return mapOf("id" to c.id, "to" to userJson(other, me), "latest_message" to c.messages.lastOrNull()?.let(msg),
            "has_unread_messages" to c.messages.any { it.from != me.id && it.id > (c.read[me.id] ?: 0) },
            "is_blocked" to c.blockers.isNotEmpty(), "messages" to if (withMessages) c.messages.map(msg) else null)
    }

    private fun mediaJson(id: Int) = mapOf("id" to id, "image_url" to "${apiUrl}media/$id/image")

    private fun token(a: Account): Map<String, Any> {
        val t = UUID.randomUUID().toString()
        tokens[t] = a.id to System.currentTimeMillis() + 3_600_000
        return mapOf("access_token" to t, "token_type" to "Bearer", "expires_in" to 3600)
    }

    private fun km(a: Account, b: Account): Double? {
        val c = listOf(a, b).flatMap { listOf(it.profile["latitude"], it.profile["longitude"]) }
        if (c.any { it == null }) return null
        val (la1, lo1, la2, lo2) = c.map { Math.toRadians(it!!.asDouble) }
        return 12742 * asin(sqrt(sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2)))
    }

    private fun age(p: JsonObject) = runCatching { Period.between(LocalDate.parse(p.str("date_of_birth")), LocalDate.now()).years }.getOrNull()
    private fun find(list: String, id: Int?) = data.getAsJsonArray(list).map { it.asJsonObject }.find { id != null && it.int("id") == id }
    private fun ids(p: JsonObject, k: String) = p[k]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: listOf()
    private fun copy(from: JsonObject, to: JsonObject, keys: List<String>) =
        keys.forEach { k -> from[k]?.takeUnless { it.isJsonNull }?.let { to.add(k, it) } ?: to.remove(k) }
    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt
    private fun iso(ms: Long) = Instant.ofEpochSecond(ms / 1000).toString()
    private fun fail(code: Int, message: String) = reply(code, mapOf("code" to "error", "message" to message))
    private fun ok(message: String? = null) = reply(200, mapOf("code" to "success", "message" to message))
    private fun reply(code: Int, body: Any?) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
