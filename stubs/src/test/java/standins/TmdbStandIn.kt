// Stand-in for the TMDB API (api.themoviedb.org/3) and its image host (image.tmdb.org/t/p), on
// loopback, from standins/tmdb.json: each movie or show has the posters and backdrops the data
// counts for it, each season of a show one poster and each episode one still, each person one
// profile picture; a movie's watch providers are those the data gives each country (streamed,
// rented, bought); the movies now playing and the shows on the air are those the data marks so,
// and discover/movie gives the movies streamed by the asked providers in the asked region, of any
// of the asked genres; lists are paged. The image host answers every picture with a plain PNG of
// one colour taken from its name.
package standins

import com.fasterxml.jackson.databind.JsonNode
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

    /** As many pictures named so as the data counts for the title (one when it gives no count); the first has no number. */
    private fun pictures(name: String, title: JsonNode, picture: String) =
        (1..title.path(picture + "s").asInt(1)).map { n ->
            mapOf("file_path" to "/$name-$picture${if (n == 1) "" else "-$n"}.png", "iso_639_1" to null)
        }

    /**
     * No api_key or bearer token is checked; TMDB answers a request without one with 401 and
     * status_code 7.
     */
    private fun api(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/3/").split('/')
        val kind = when (path[0]) { "movie" -> "movies"; "person" -> "people"; else -> "shows" }
        val title = data.path(kind).firstOrNull { (if (it.isInt) it else it.path("id")).asText() == path.getOrNull(1) }
        when {
            // Every kind gets posters, backdrops and a profile here; TMDB's person images hold
            // only profiles.
            path.size == 3 && path[2] == "images" && title != null -> {
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to path[1].toInt(),
                    "posters" to pictures("$kind-${path[1]}", title, "poster"),
                    "backdrops" to pictures("$kind-${path[1]}", title, "backdrop"),
                    "profiles" to listOf(mapOf("file_path" to "/$kind-${path[1]}-profile.png", "iso_639_1" to null)),
                )))
            }
            path.size == 7 && path[2] == "season" && path[4] == "episode" && path[6] == "images" && title != null ->
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to path[5].toInt(),
                    "stills" to listOf(mapOf("file_path" to "/$kind-${path[1]}-${path[3]}x${path[5]}-still.png", "iso_639_1" to null)),
                )))
            path.size == 5 && path[2] == "season" && path[4] == "images" && title != null ->
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to path[3].toInt(),
                    "posters" to listOf(mapOf("file_path" to "/$kind-${path[1]}-season-${path[3]}-poster.png", "iso_639_1" to null)),
                )))
            path.size == 4 && path[2] == "watch" && path[3] == "providers" && data.path("watch_providers").has(path[1]) ->
                reply(exchange, 200, json.writeValueAsString(mapOf(
                    "id" to path[1].toInt(),
                    "results" to data.path("watch_providers").path(path[1]).fields().asSequence().associate { (country, offers) ->
                        country to mapOf("link" to "${base}movie/${path[1]}/watch?locale=$country") +
                            offers.fields().asSequence().associate { (offer, providers) -> offer to providers.map { data.path("providers").path(it.asText()) } }
                    },
                )))
            path == listOf("movie", "now_playing") -> page(exchange, data.path("movies").filter { it.path("now_playing").asBoolean() })
            path == listOf("tv", "on_the_air") -> page(exchange, data.path("shows").filter { it.path("on_the_air").asBoolean() })
            path == listOf("discover", "movie") -> {
                // Commas and pipes both mean any of here; TMDB reads a comma as and, a pipe as or.
                fun asked(name: String) = queryParameter(exchange, name)?.split(',', '|')?.filter { it.isNotEmpty() }
                val region = queryParameter(exchange, "watch_region")
                page(exchange, data.path("movies").filter { movie ->
                    val streamed = data.path("watch_providers").path(movie.path("id").asText()).path(region ?: "").path("flatrate").map { it.asText() }
                    asked("with_watch_providers")?.any { it in streamed } != false &&
                        asked("with_genres")?.any { genre -> movie.path("genre_ids").any { it.asText() == genre } } != false
                })
            }
            else -> reply(exchange, 404, """{"status_code":34}""")
        }
    }

    /** The asked page of the titles' ids. */
    private fun page(exchange: HttpExchange, titles: List<JsonNode>) {
        // TMDB pages hold 20 results; here the size is the data's page_size.
        val size = data.path("page_size").asInt()
        val page = queryParameter(exchange, "page")?.toInt() ?: 1
        // Each result carries only its id; TMDB's list results also carry title, overview,
        // poster_path and more.
        reply(exchange, 200, json.writeValueAsString(mapOf(
            "page" to page, "total_pages" to (titles.size + size - 1) / size, "total_results" to titles.size,
            "results" to titles.drop((page - 1) * size).take(size).map { mapOf("id" to it.path("id").asInt()) },
        )))
    }
}
