// Stand-in for the Trakt API server (api.trakt.tv), on loopback for the tests and the start: the
// OAuth code exchange and token refresh, the signed-in user's settings and users' profiles, search
// by id or by words of the title, pages of movies and shows (trending, collected, watched, popular),
// and each user's watchlist, history, ratings and collection, all computed from standins/trakt.json;
// the tokens it hands out and what the app writes are kept in memory, and a request with a bearer
// token it doesn't know gets a 401, as an expired one does.
package standins

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class TraktStandIn {
    private val json = ObjectMapper()
    private val data: JsonNode = json.readTree(javaClass.getResource("/standins/trakt.json"))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Access token to the username it was issued for. */
    private val tokens = HashMap<String, String>().apply {
        data.path("access_tokens").fields().forEach { (token, user) -> put(token, user.asText()) }
    }

    /** Refresh token to the username it was issued for; each one works once. */
    private val refreshTokens = HashMap<String, String>().apply {
        data.path("refresh_tokens").fields().forEach { (token, user) -> put(token, user.asText()) }
    }

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/oauth/token") { exchange -> exchange.use { exchangeCode(it) } }
        server.createContext("/users/settings") { exchange -> exchange.use { settings(it) } }
        server.createContext("/users/") { exchange -> exchange.use { profile(it) } }
        server.createContext("/search/") { exchange -> exchange.use { searchById(it) } }
        for (type in listOf("movies", "shows")) {
            server.createContext("/$type/trending") { exchange -> exchange.use { page(it, type, wrapped = true) } }
            server.createContext("/$type/collected/") { exchange -> exchange.use { page(it, type, wrapped = true) } }
            server.createContext("/$type/watched/") { exchange -> exchange.use { page(it, type, wrapped = true) } }
            server.createContext("/$type/popular") { exchange -> exchange.use { page(it, type, wrapped = false) } }
        }
        server.createContext("/sync/") { exchange -> exchange.use { sync(it) } }
        server.start()
    }

    private fun exchangeCode(exchange: HttpExchange) {
        val body = json.readTree(exchange.requestBody)
        val username = when (body.path("grant_type").asText()) {
            "authorization_code" -> data.path("codes").path(body.path("code").asText()).textValue()
            "refresh_token" -> synchronized(tokens) { refreshTokens.remove(body.path("refresh_token").asText()) }
            else -> null
        }
        if (exchange.requestMethod != "POST" || username == null) {
            return reply(exchange, 401, """{"error":"invalid_grant"}""")
        }
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        synchronized(tokens) {
            tokens[token] = username
            refreshTokens[refreshToken] = username
        }
        reply(exchange, 200, json.writeValueAsString(mapOf(
            "access_token" to token,
            "token_type" to "bearer",
            "expires_in" to 7776000,
            "refresh_token" to refreshToken,
            "scope" to "public",
            "created_at" to (System.currentTimeMillis() / 1000).toInt(),
        )))
    }

    private fun settings(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val username = synchronized(tokens) { tokens[token] } ?: return reply(exchange, 401, "{}")
        reply(exchange, 200, json.writeValueAsString(mapOf("user" to data.path("users").path(username))))
    }

    /** users/{slug}: anyone's profile; a bearer token, when sent, must be one it issued. */
    private fun profile(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token != null && synchronized(tokens) { token !in tokens }) return reply(exchange, 401, "{}")
        val user = data.path("users").path(exchange.requestURI.path.removePrefix("/users/").substringBefore('/'))
        if (user.isMissingNode) return reply(exchange, 404, "{}")
        reply(exchange, 200, json.writeValueAsString(user))
    }

    /**
     * One page of ten of the data file's movies or shows, with Trakt's pagination headers; trending
     * and collected lists wrap each one with its count.
     */
    private fun page(exchange: HttpExchange, type: String, wrapped: Boolean) {
        val items = data.path(type).toList()
        val page = queryParameter(exchange, "page")?.toIntOrNull() ?: 1
        val pageItems = items.drop((page - 1) * 10).take(10)
        val key = type.removeSuffix("s")
        val body = if (wrapped) pageItems.mapIndexed { index, item -> mapOf("watchers" to pageItems.size - index, key to item) } else pageItems
        exchange.responseHeaders.add("X-Pagination-Page-Count", ((items.size + 9) / 10).coerceAtLeast(1).toString())
        exchange.responseHeaders.add("X-Pagination-Item-Count", items.size.toString())
        reply(exchange, 200, json.writeValueAsString(body))
    }

    /**
     * search/{id type}/{id}: the movies and shows of the kinds asked for that carry that id;
     * search/{kinds}?query=: those whose title holds the words, the closest match scoring highest.
     */
    private fun searchById(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/search/").split('/')
        if (path.size == 1) {
            val query = queryParameter(exchange, "query").orEmpty().lowercase()
            val hits = path[0].split(',').flatMap { kind ->
                data.path(kind + "s").filter { query.isNotBlank() && query in it.path("title").asText().lowercase() }
                    .map { mapOf("type" to kind, "score" to 100f * query.length / it.path("title").asText().length, kind to it) }
            }
            return reply(exchange, 200, json.writeValueAsString(hits.sortedByDescending { it["score"] as Float }))
        }
        val (idType, id) = path[0] to path.getOrElse(1) { "" }
        val kinds = queryParameter(exchange, "type")?.split(',') ?: listOf("movie", "show")
        val hits = kinds.flatMap { kind ->
            data.path(kind + "s").filter { it.path("ids").path(idType).asText() == id }.map { mapOf("type" to kind, "score" to 1000, kind to it) }
        }
        reply(exchange, 200, json.writeValueAsString(hits))
    }

    private class Entry(val kind: String, val item: JsonNode, val at: String, val rating: Int?)

    /** Each user's watchlist, history, ratings and collection, keyed by kind and Trakt id. */
    private val lists by lazy {
        HashMap<String, LinkedHashMap<String, Entry>>().apply {
        data.path("sync").fields().forEach { (user, userLists) ->
            userLists.fields().forEach { (list, entries) ->
                val entriesByKey = getOrPut("$user/$list") { LinkedHashMap() }
                entries.forEach { find(it.path("type").asText(), it)?.let { (kind, item) -> entriesByKey["$kind/${item.path("ids").path("trakt")}"] = Entry(kind, item, now(), it.path("rating").takeIf { r -> r.isInt }?.asInt()) } }
            }
        }
        }
    }

    private fun now() = java.time.Instant.now().toString()

    /** The movie, show or episode of the data file that carries any of the ids the request names. */
    private fun find(kind: String, request: JsonNode): Pair<String, JsonNode>? {
        val ids = request.path("ids")
        return data.path(kind + "s").firstOrNull { item -> ids.fields().asSequence().any { (name, id) -> item.path("ids").path(name).asText() == id.asText() } }?.let { kind to it }
    }

    /**
     * sync/{list}[/{movies|shows}]: the signed-in user's list in Trakt's shape; a POST to sync/{list}
     * adds the movies and shows of its body and one to sync/{list}/remove takes them away.
     */
    private fun sync(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = synchronized(tokens) { tokens[token] } ?: return reply(exchange, 401, "{}")
        val path = exchange.requestURI.path.removePrefix("/sync/").split('/')
        val list = if (path[0] == "watched") "history" else path[0]
        val entries = synchronized(lists) { lists.getOrPut("$user/$list") { LinkedHashMap() } }
        if (exchange.requestMethod == "POST") return write(exchange, entries, remove = path.getOrNull(1) == "remove")
        val kind = path.getOrNull(1)?.removeSuffix("s")
        val shown = synchronized(lists) { entries.values.filter { kind == null || it.kind == kind } }
        val page = queryParameter(exchange, "page")?.toIntOrNull()
        val pageEntries = if (page == null) shown else shown.drop((page - 1) * 10).take(10)
        exchange.responseHeaders.add("X-Pagination-Page-Count", ((shown.size + 9) / 10).coerceAtLeast(1).toString())
        exchange.responseHeaders.add("X-Pagination-Item-Count", shown.size.toString())
        reply(exchange, 200, json.writeValueAsString(pageEntries.mapIndexed { index, entry ->
            mapOf(
                "id" to index + 1, "rank" to index + 1, "type" to entry.kind, entry.kind to entry.item, "plays" to 1,
                "listed_at" to entry.at, "rated_at" to entry.at, "watched_at" to entry.at, "last_watched_at" to entry.at,
                "collected_at" to entry.at, "rating" to entry.rating,
            )
        }))
    }

    private fun write(exchange: HttpExchange, entries: LinkedHashMap<String, Entry>, remove: Boolean) {
        val body = json.readTree(exchange.requestBody)
        val counts = LinkedHashMap<String, Int>()
        val notFound = LinkedHashMap<String, List<JsonNode>>()
        for (kind in listOf("movie", "show")) {
            val (found, missing) = body.path(kind + "s").partition { find(kind, it) != null }
            notFound[kind + "s"] = missing
            counts[kind + "s"] = synchronized(lists) {
                found.count { request ->
                    val item = find(kind, request)!!.second
                    val key = "$kind/${item.path("ids").path("trakt")}"
                    if (remove) entries.remove(key) != null
                    else entries.put(key, Entry(kind, item, request.path("watched_at").textValue() ?: now(), request.path("rating").takeIf { it.isInt }?.asInt())) == null
                }
            }
        }
        reply(exchange, if (remove) 200 else 201, json.writeValueAsString(mapOf((if (remove) "deleted" else "added") to counts, "not_found" to notFound)))
    }
}
