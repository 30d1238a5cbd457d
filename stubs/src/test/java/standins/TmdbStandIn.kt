// Stand-in for the TMDB API (api.themoviedb.org/3) and its image host (image.tmdb.org/t/p), on
// loopback: each movie or show of standins/tmdb.json has one poster and one backdrop, each season
// of a show one poster and each episode one still, each person one profile picture, the movies of its
// watch_providers stream its providers in the countries listed, and the image
// host answers every picture with a plain PNG of one colour taken from its name.
package standins

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class TmdbStandIn {
    private val json = ObjectMapper()
    private val data = json.readTree(javaClass.getResource("/standins/tmdb.json"))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private val base get() = "http://${server.address.hostString}:${server.address.port}/"
    val apiUrl: String get() = base + "3/"
    val imageUrl: String get() = base + "t/p/"

    init {
        server.createContext("/3/") { exchange -> exchange.use { api(it) } }
        server.createContext("/t/p/") { exchange -> exchange.use { image(it) } }
        server.start()
    }

    private fun api(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/3/").split('/')
        val kind = when (path[0]) { "movie" -> "movies"; "person" -> "people"; else -> "shows" }
        val ids = data.path(kind).map { it.asInt() }
        when {
            path.size == 3 && path[2] == "images" && path[1].toIntOrNull() in ids -> {
                val id = path[1]
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to id.toInt(),
                    "posters" to listOf(mapOf("file_path" to "/$kind-$id-poster.png", "iso_639_1" to null)),
                    "backdrops" to listOf(mapOf("file_path" to "/$kind-$id-backdrop.png", "iso_639_1" to null)),
                    "profiles" to listOf(mapOf("file_path" to "/$kind-$id-profile.png", "iso_639_1" to null)),
                )))
            }
            path.size == 7 && path[2] == "season" && path[4] == "episode" && path[6] == "images" && path[1].toIntOrNull() in ids ->
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to path[5].toInt(),
                    "stills" to listOf(mapOf("file_path" to "/$kind-${path[1]}-${path[3]}x${path[5]}-still.png", "iso_639_1" to null)),
                )))
            path.size == 5 && path[2] == "season" && path[4] == "images" && path[1].toIntOrNull() in ids ->
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to path[3].toInt(),
                    "posters" to listOf(mapOf("file_path" to "/$kind-${path[1]}-season-${path[3]}-poster.png", "iso_639_1" to null)),
                )))
            path.size == 4 && path[2] == "watch" && path[3] == "providers" && data.path("watch_providers").has(path[1]) ->
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to path[1].toInt(),
                    "results" to data.path("watch_providers").path(path[1]).associate {
                        it.asText() to mapOf("link" to "${base}movie/${path[1]}/watch?locale=${it.asText()}", "flatrate" to data.path("providers"))
                    },
                )))
            path.last() in setOf("recommendations", "on_the_air") || path == listOf("discover", "movie") ->
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "page" to 1, "total_pages" to 1, "total_results" to ids.size, "results" to ids.map { mapOf("id" to it) },
                )))
            else -> reply(exchange, 404, """{"status_code":34}""")
        }
    }

}
