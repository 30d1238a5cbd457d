// Stand-in for the OMDb API (www.omdbapi.com), on loopback: the records of standins/omdb.json,
// looked up by IMDb id (i=) or title (t=); anything else is OMDb's "not found" answer.
package standins

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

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
        val id = queryParameter(exchange, "i")
        val title = queryParameter(exchange, "t")
        val record = records.firstOrNull { record ->
            id?.let { it == record.path("imdbID").asText() } ?: title?.equals(record.path("Title").asText(), ignoreCase = true) ?: false
        }
        // Every miss gets this error; OMDb answers a title it can't find with "Movie not found!"
        // instead.
        reply(exchange, 200, record?.let { json.writeValueAsString(it) } ?: """{"Response":"False","Error":"Incorrect IMDb ID."}""")
    }
}
