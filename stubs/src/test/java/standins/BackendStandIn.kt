// Stand-in for the app's own backend (functions.example), on loopback: it verifies premium
// purchases (a purchase token counts once, for the first user who sends it), answers a user's
// purchase record, and keeps the devices' messaging tokens; everything is held in memory.
package standins

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class BackendStandIn {
    private val json = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** User id to their premium purchase record. */
    private val records = HashMap<String, Map<String, Any>>()

    /** User id to the messaging token of their device. */
    val messagingTokens = HashMap<String, String>()

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/verifyPurchase") { exchange -> exchange.use { verify(it) } }
        server.createContext("/getUserStatus") { exchange -> exchange.use { status(it) } }
        server.createContext("/registerToken") { exchange -> exchange.use { register(it) } }
        server.start()
    }

    private fun verify(exchange: HttpExchange) {
        val body = json.readTree(exchange.requestBody)
        val userId = body.path("userId").asText()
        val token = body.path("purchaseToken").asText()
        val valid = synchronized(records) {
            val owner = records.entries.firstOrNull { it.value["purchaseToken"] == token }?.key
            if (userId.isEmpty() || token.isEmpty() || (owner != null && owner != userId)) false
            else {
                records[userId] = mapOf(
                    "isActive" to true,
                    // Having verified the purchase, the backend consumes it with the store: premium
                    // is held by this record from then on.
                    "isConsumed" to true,
                    "purchasedFrom" to body.path("purchasedFrom").asText(),
                    "sku" to body.path("sku").asText(),
                    "purchaseTimeMillis" to System.currentTimeMillis(),
                    "orderId" to "GPA." + UUID.randomUUID(),
                    "purchaseToken" to token,
                    "purchaseState" to 0,
                )
                true
            }
        }
        reply(exchange, 200, json.writeValueAsString(mapOf("isValid" to valid)))
    }

    private fun status(exchange: HttpExchange) {
        val userId = queryParameter(exchange, "userId")
        val record = synchronized(records) { records[userId] } ?: return reply(exchange, 404, "{}")
        reply(exchange, 200, json.writeValueAsString(record))
    }

    private fun register(exchange: HttpExchange) {
        val body = json.readTree(exchange.requestBody)
        synchronized(messagingTokens) { messagingTokens[body.path("userId").asText()] = body.path("token").asText() }
        reply(exchange, 200, "{}")
    }

}
