// Stand-in for the Trakt API server (api.trakt.tv), on loopback for the tests and the start: the
// OAuth code exchange and the signed-in user's settings, computed from standins/trakt.json; the
// tokens it hands out are kept in memory.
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
    private val tokens = HashMap<String, String>()

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/oauth/token") { exchange -> exchange.use { exchangeCode(it) } }
        server.createContext("/users/settings") { exchange -> exchange.use { settings(it) } }
        server.start()
    }

    private fun exchangeCode(exchange: HttpExchange) {
        val body = json.readTree(exchange.requestBody)
        val username = data.path("codes").path(body.path("code").asText()).textValue()
        if (exchange.requestMethod != "POST" || body.path("grant_type").asText() != "authorization_code" || username == null) {
            return reply(exchange, 401, """{"error":"invalid_grant"}""")
        }
        val token = UUID.randomUUID().toString()
        synchronized(tokens) { tokens[token] = username }
        reply(exchange, 200, json.writeValueAsString(mapOf(
            "access_token" to token,
            "token_type" to "bearer",
            "expires_in" to 7776000,
            "refresh_token" to UUID.randomUUID().toString(),
            "scope" to "public",
            "created_at" to (System.currentTimeMillis() / 1000).toInt(),
        )))
    }

    private fun settings(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val username = synchronized(tokens) { tokens[token] } ?: return reply(exchange, 401, "{}")
        reply(exchange, 200, json.writeValueAsString(mapOf("user" to data.path("users").path(username))))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
