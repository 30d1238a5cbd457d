// Stand-in for the OMDb API (www.omdbapi.com), on loopback: the records of standins/omdb.json,
// looked up by IMDb id (i=) or title (t=); anything else is OMDb's "not found" answer.
package standins

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class OmdbStandIn {
    private val json = ObjectMapper()
    private val records = json.readTree(javaClass.getResource("/standins/omdb.json"))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { lookUp(it) } }
        server.start()
    }

    private fun lookUp(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val record = records.firstOrNull { record ->
            query["i"]?.let { it == record.path("imdbID").asText() } ?: query["t"]?.equals(record.path("Title").asText(), ignoreCase = true) ?: false
        }
        val body = record?.let { json.writeValueAsString(it) } ?: """{"Response":"False","Error":"Incorrect IMDb ID."}"""
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
