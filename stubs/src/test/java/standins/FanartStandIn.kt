// Stand-in for the fanart.tv API (webservice.fanart.tv/v3) and its image host, on loopback: a
// movie's poster and background by TMDB id, and a show's season pictures by TVDB id, for the ids of
// standins/fanart.json; each picture is a one-colour PNG it serves itself, full size under
// /fanart/ and small under /preview/. An id it doesn't have gets fanart's 404.
package standins

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class FanartStandIn {
    private val json = ObjectMapper()
    private val data = json.readTree(javaClass.getResource("/standins/fanart.json"))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/movies/") { exchange -> exchange.use { movie(it) } }
        server.createContext("/tv/") { exchange -> exchange.use { show(it) } }
        server.createContext("/fanart/") { exchange -> exchange.use { image(it) } }
        server.createContext("/preview/") { exchange -> exchange.use { image(it) } }
        server.start()
    }

    private fun picture(kind: String, id: String, name: String) = mapOf("url" to "${url}fanart/$kind/$id/$name.png", "lang" to "en", "likes" to "1")

    private fun movie(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/movies/")
        if (data.path("movies").none { it.asText() == id }) return reply(exchange, 404, """{"status":"error","error message":"Not found"}""")
        reply(exchange, 200, json.writeValueAsString(mapOf(
            "tmdb_id" to id, "movieposter" to listOf(picture("movies", id, "poster")), "moviebackground" to listOf(picture("movies", id, "background")),
        )))
    }

    private fun show(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/tv/")
        val seasons = data.path("shows").path(id)
        if (seasons.isMissingNode) return reply(exchange, 404, """{"status":"error","error message":"Not found"}""")
        reply(exchange, 200, json.writeValueAsString(mapOf(
            "thetvdb_id" to id, "seasonthumb" to seasons.map { picture("tv", id, "season-${it.asText()}-thumb") + ("season" to it.asText()) },
        )))
    }
}
