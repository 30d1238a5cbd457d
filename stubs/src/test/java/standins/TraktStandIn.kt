// Stand-in for the Trakt API server (api.trakt.tv), on loopback for the tests and the start: the
// OAuth code exchange and token refresh, the signed-in user's settings and users' profiles, search
// by id and pages of movies and shows (trending, collected, watched, popular), computed from standins/trakt.json; the tokens it hands out
// are kept in memory, and a request with a bearer token it doesn't know gets a 401, as an expired
// one does.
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

    /** search/{id type}/{id}: the movies and shows of the kinds asked for that carry that id. */
    private fun searchById(exchange: HttpExchange) {
        val (idType, id) = exchange.requestURI.path.removePrefix("/search/").split('/').let { it[0] to it.getOrElse(1) { "" } }
        val kinds = queryParameter(exchange, "type")?.split(',') ?: listOf("movie", "show")
        val hits = kinds.flatMap { kind ->
            data.path(kind + "s").filter { it.path("ids").path(idType).asText() == id }.map { mapOf("type" to kind, "score" to 1000, kind to it) }
        }
        reply(exchange, 200, json.writeValueAsString(hits))
    }

}
