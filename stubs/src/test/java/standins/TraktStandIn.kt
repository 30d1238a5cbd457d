// Stand-in for the Trakt API server (api.trakt.tv), on loopback for the tests and the start: the
// OAuth code exchange and token refresh, the signed-in user's settings and users' profiles, movies
// and shows with their cast, related titles and numbers, a show's seasons, their episodes (the last
// aired among them, and the next of the releases to come) and the user's progress in them, people's roles, search
// by id or by words of the title, pages of movies and shows (trending, collected, watched, popular),
// each user's watchlist, history, ratings and collection, and the comments on movies, shows, seasons,
// episodes and lists (sorted, paged, written, edited, deleted, liked), the user's calendar of coming
// movies and episodes, and check-ins (one at a time), all computed from standins/trakt.json;
// the tokens it hands out and what the app writes are kept in memory, and a request with a bearer
// token it doesn't know gets a 401, as an expired one does.
package standins

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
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
            server.createContext("/$type/trending") { exchange -> exchange.use { mediaPage(it, type, wrapped = true) } }
            server.createContext("/$type/collected/") { exchange -> exchange.use { mediaPage(it, type, wrapped = true) } }
            server.createContext("/$type/watched/") { exchange -> exchange.use { mediaPage(it, type, wrapped = true) } }
            server.createContext("/$type/popular") { exchange -> exchange.use { mediaPage(it, type, wrapped = false) } }
        }
        server.createContext("/movies/") { exchange -> exchange.use { media(it, "movie") } }
        server.createContext("/shows/") { exchange -> exchange.use { media(it, "show") } }
        server.createContext("/people/") { exchange -> exchange.use { credits(it) } }
        server.createContext("/sync/") { exchange -> exchange.use { sync(it) } }
        server.createContext("/lists/popular") { exchange -> exchange.use { popularLists(it) } }
        server.createContext("/lists/") { exchange -> exchange.use { listById(it) } }
        server.createContext("/comments") { exchange -> exchange.use { writeComment(it) } }
        server.createContext("/calendars/my/") { exchange -> exchange.use { calendar(it) } }
        server.createContext("/checkin") { exchange -> exchange.use { checkIn(it) } }
        server.createContext("/recommendations/movies") { exchange -> exchange.use { recommendations(it) } }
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

    /** The user whose access token the request's bearer header carries, if this server issued it. */
    private fun userOf(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return synchronized(tokens) { tokens[token] }
    }

    private fun settings(exchange: HttpExchange) {
        val username = userOf(exchange) ?: return reply(exchange, 401, "{}")
        reply(exchange, 200, json.writeValueAsString(mapOf("user" to data.path("users").path(username))))
    }

    /**
     * users/{slug}: anyone's profile, their friends, history and lists, and a list's items;
     * users/likes/lists: the lists the signed-in user liked. A bearer token, when sent, must be one
     * it issued.
     */
    private fun profile(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token != null && synchronized(tokens) { token !in tokens }) return reply(exchange, 401, "{}")
        val path = exchange.requestURI.path.removePrefix("/users/").split('/')
        if (path.getOrNull(3) == "comments") return commentsOn(exchange)
        if (path[0] == "likes" && path.getOrNull(1) == "comments") {
            val me = userOf(exchange) ?: return reply(exchange, 401, "{}")
            return page(exchange, synchronized(comments) { comments.filter { me in it.likedBy }.map { mapOf("type" to "comment", "liked_at" to now(), "comment" to commentJson(it)) } })
        }
        if (path[0] == "hidden") return hidden(exchange)
        if (path[0] == "likes") {
            val me = userOf(exchange) ?: return reply(exchange, 401, "{}")
            return page(exchange, data.path("lists").filter { list -> list.path("liked_by").any { it.asText() == me } }.map { mapOf("type" to "list", "liked_at" to now(), "list" to listJson(it)) })
        }
        val user = data.path("users").path(path[0])
        if (user.isMissingNode) return reply(exchange, 404, "{}")
        val lists = (data.path("lists") + synchronized(createdLists) { createdLists.toList() }).filter { it.path("user").asText() == path[0] }
        when (path.getOrNull(1)) {
            null -> reply(exchange, 200, json.writeValueAsString(user))
            "comments" -> page(exchange, synchronized(comments) {
                comments.filter { it.user == path[0] && (path.size < 3 || subjectKind(it.on) == path[2]) }.map { subjectJson(it.on) + mapOf("comment" to commentJson(it)) }
            })
            "friends", "following" -> reply(exchange, 200, json.writeValueAsString(synchronized(follows) {
                follows[path[0]].orEmpty().filter { path[1] == "following" || path[0] in follows[it].orEmpty() }
            }.map { mapOf((if (path[1] == "friends") "friends_at" else "followed_at") to now(), "user" to data.path("users").path(it)) }))
            "follow" -> follow(exchange, path[0], user)
            "stats" -> stats(exchange, path[0])
            "history", "watchlist", "ratings" -> page(exchange, entriesJson(synchronized(lists) {
                this.lists["${path[0]}/${path[1]}"]?.values?.filter { entry ->
                    (path.size < 3 || entry.kind + "s" == path[2]) && (path.size < 4 || entry.item.path("ids").path("trakt").asText() == path[3])
                }
            }.orEmpty()))
            "lists" -> {
                val list = path.getOrNull(2)?.let { id -> lists.firstOrNull { it.path("ids").path("slug").asText() == id || it.path("ids").path("trakt").asText() == id } }
                when {
                    path.size == 2 && exchange.requestMethod == "POST" -> createList(exchange, path[0])
                    path.size == 2 -> reply(exchange, 200, json.writeValueAsString(lists.map { listJson(it) }))
                    list == null -> reply(exchange, 404, "{}")
                    path.getOrNull(3) == "items" && exchange.requestMethod == "POST" -> changeItems(exchange, list, path.getOrNull(4) == "remove")
                    path.getOrNull(3) == "items" -> listItems(exchange, list, path.getOrNull(4))
                    path.getOrNull(3) == "like" -> likeList(exchange, list)
                    else -> reply(exchange, 200, json.writeValueAsString(listJson(list)))
                }
            }
            else -> reply(exchange, 404, "{}")
        }
    }

    /**
     * movies/{id} and shows/{id}: the movie or show; .../people: its cast, from the roles of the data
     * file's people; .../related: the others of its kind; and for a show its seasons, an episode,
     * the last aired one, the next of the releases to come, its numbers and the user's progress.
     */
    private fun media(exchange: HttpExchange, kind: String) {
        val path = exchange.requestURI.path.split('/')
        if ("comments" in path) return commentsOn(exchange)
        val item = data.path(kind + "s").firstOrNull { it.path("ids").path("trakt").asText() == path[2] || it.path("ids").path("slug").asText() == path[2] }
        val section = path.getOrNull(3)
        when {
            item != null && section == null -> reply(exchange, 200, json.writeValueAsString(item))
            section == "people" -> {
                val cast = data.path("people").flatMap { person ->
                    person.path("roles").filter { it.path(kind).asText() == path[2] }.map { mapOf("characters" to it.path("characters"), "person" to personJson(person)) }
                }
                reply(exchange, 200, json.writeValueAsString(mapOf("cast" to cast)))
            }
            item == null -> reply(exchange, 404, "{}")
            section == "related" -> page(exchange, data.path(kind + "s").filter { it != item })
            kind != "show" -> reply(exchange, 404, "{}")
            section == "seasons" && path.size == 4 -> reply(exchange, 200, json.writeValueAsString(seasonsOf(item)))
            section == "seasons" && path.size == 5 -> {
                val season = seasonsOf(item).firstOrNull { it.path("number").asText() == path[4] } ?: return reply(exchange, 404, "{}")
                reply(exchange, 200, json.writeValueAsString((1..season.path("aired_episodes").asInt()).map { episodeJson(season, it) }))
            }
            section == "seasons" && path.getOrNull(5) == "episodes" -> {
                val season = seasonsOf(item).firstOrNull { it.path("number").asText() == path[4] } ?: return reply(exchange, 404, "{}")
                reply(exchange, 200, json.writeValueAsString(listOf(episodeJson(season, path[6].toInt()))))
            }
            section == "progress" -> progress(exchange, item)
            section == "last_episode" -> reply(exchange, 200, json.writeValueAsString(seasonsOf(item).last().let { episodeJson(it, it.path("aired_episodes").asInt()) }))
            section == "next_episode" -> data.path("releases").path("shows").filter { it.path("show").asText() == item.path("ids").path("trakt").asText() }
                .minByOrNull { it.path("in_days").asInt() }?.let { reply(exchange, 200, json.writeValueAsString(releasedEpisodeJson(it))) }
                ?: exchange.sendResponseHeaders(204, -1)
            section == "stats" -> reply(exchange, 200, json.writeValueAsString(mapOf("watchers" to watchers(item), "plays" to 0, "collectors" to 0, "comments" to 0)))
            else -> reply(exchange, 404, "{}")
        }
    }

    /** The users who watched an episode of the show, or the whole show. */
    private fun watchers(show: JsonNode): Int {
        val id = show.path("ids").path("trakt").asText()
        val episodes = synchronized(watched) { watched.keys.filter { it.split('/')[1] == id }.map { it.substringBefore('/') } }
        return (episodes + synchronized(lists) { lists.filter { (key, entries) -> key.endsWith("/history") && "show/$id" in entries }.keys.map { it.substringBefore('/') } }).distinct().size
    }

    /** The seasons the data file gives a show. */
    private fun seasonsOf(show: JsonNode): JsonNode = data.path("seasons").path(show.path("ids").path("trakt").asText())

    /** shows/{id}/progress/watched: the signed-in user's watched episodes of each season, and the first one left. */
    private fun progress(exchange: HttpExchange, show: JsonNode) {
        val user = userOf(exchange) ?: return reply(exchange, 401, "{}")
        val id = show.path("ids").path("trakt").asText()
        var next: Map<String, Any>? = null
        val seasons = seasonsOf(show).map { season ->
            val number = season.path("number").asInt()
            val episodes = (1..season.path("aired_episodes").asInt()).map { episode ->
                val watchedAt = synchronized(watched) { watched["$user/$id/$number/$episode"] }
                val completed = watchedAt != null
                if (!completed && next == null) {
                    next = mapOf("season" to number, "number" to episode, "title" to episodeJson(season, episode)["title"]!!, "ids" to mapOf("trakt" to season.path("ids").path("trakt").asInt() * 10 + episode))
                }
                mapOf("number" to episode, "completed" to completed, "last_watched_at" to watchedAt)
            }
            mapOf("number" to number, "aired" to episodes.size, "completed" to episodes.count { it["completed"] == true }, "episodes" to episodes)
        }
        reply(exchange, 200, json.writeValueAsString(mapOf(
            "aired" to seasons.sumOf { it["aired"] as Int }, "completed" to seasons.sumOf { it["completed"] as Int },
            "seasons" to seasons, "next_episode" to next, "last_episode" to null,
        )))
    }

    /**
     * An episode of a season of the data file: its Trakt id comes from the season's, and it airs a
     * week after the one before; its title, overview, rating and votes are those the season's
     * episodes give it (else "Episode N", none, 8.0 and 10).
     */
    private fun episodeJson(season: JsonNode, number: Int): Map<String, Any?> {
        val given = season.path("episodes").firstOrNull { it.path("number").asInt() == number }
        return mapOf(
            "season" to season.path("number").asInt(), "number" to number, "title" to (given?.path("title")?.textValue() ?: "Episode $number"),
            "ids" to mapOf("trakt" to season.path("ids").path("trakt").asInt() * 10 + number, "tvdb" to null, "tmdb" to null, "imdb" to "tt000${season.path("ids").path("trakt").asInt() * 10 + number}"), "number_abs" to null,
            "overview" to (given?.path("overview")?.textValue() ?: ""),
            "first_aired" to java.time.ZonedDateTime.parse(season.path("first_aired").asText()).plusWeeks(number - 1L).toString(),
            "runtime" to 45, "rating" to (given?.path("rating")?.asDouble() ?: 8.0), "votes" to (given?.path("votes")?.asInt() ?: 10), "comment_count" to 0,
        )
    }

    /** The episodes each user watched, as user/show/season/episode, with when each was watched. */
    private val watched = HashMap<String, String>()

    /** Adds to or takes from the user's watched episodes those of the seasons a show request names (all of a season when it names none; all of the show when it names no season). */
    private fun writeEpisodes(user: String, request: JsonNode, remove: Boolean): Int {
        val show = find("show", request)?.second ?: return 0
        val id = show.path("ids").path("trakt").asText()
        // The whole show: each season by its number alone (the data's seasons list some of their episodes).
        val seasons = if (request.has("seasons")) request.path("seasons") else seasonsOf(show).map { json.valueToTree<JsonNode>(mapOf("number" to it.path("number"))) }
        return seasons.sumOf { season ->
            val number = season.path("number").asInt()
            val at = season.path("episodes").associate { it.path("number").asInt() to it.path("watched_at").textValue() }
            val episodes = at.keys.toList().ifEmpty {
                (1..(seasonsOf(show).firstOrNull { it.path("number").asInt() == number }?.path("aired_episodes")?.asInt() ?: 0)).toList()
            }
            episodes.count { episode -> mark(user, "$id/$number/$episode", remove, at[episode] ?: season.path("watched_at").textValue() ?: request.path("watched_at").textValue()) }
        }
    }

    /** Marks the user's episode (show/season/episode) watched at that time (now when none is given), or unwatched; true when that changed it. */
    private fun mark(user: String, episode: String, remove: Boolean, at: String?) =
        synchronized(watched) { if (remove) watched.remove("$user/$episode") != null else watched.put("$user/$episode", at ?: now()) == null }

    /** people/{id}: a person; people/{id}/movies and people/{id}/shows: the person's roles, each with its movie or show. */
    private fun credits(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/people/").split('/')
        val person = data.path("people").firstOrNull { it.path("ids").path("trakt").asText() == path[0] || it.path("ids").path("slug").asText() == path[0] }
            ?: return reply(exchange, 404, "{}")
        val kind = path.getOrNull(1)?.removeSuffix("s") ?: return reply(exchange, 200, json.writeValueAsString(personJson(person)))
        val cast = person.path("roles").filter { it.has(kind) }.mapNotNull { role ->
            data.path(kind + "s").firstOrNull { it.path("ids").path("trakt").asText() == role.path(kind).asText() }?.let { mapOf("characters" to role.path("characters"), kind to it) }
        }
        reply(exchange, 200, json.writeValueAsString(mapOf("cast" to cast)))
    }

    private class Comment(val id: Int, val on: String, val user: String, var text: String, var spoiler: Boolean, val rating: Int?, var updatedAt: String, val likedBy: MutableSet<String>, var likes: Int)

    /** The comments of the data file and those written since, each on the path of what it is about (movies/1, shows/11/seasons/1, users/alex/lists/sunday-films). */
    private val comments = data.path("comments").map {
        Comment(it.path("id").asInt(), it.path("on").asText(), it.path("user").asText(), it.path("comment").asText(), it.path("spoiler").asBoolean(),
            it.path("user_rating").takeIf { r -> r.isInt }?.asInt(), it.path("updated_at").asText(), it.path("liked_by").map { u -> u.asText() }.toMutableSet(), it.path("likes").asInt())
    }.toMutableList()

    private fun commentJson(comment: Comment) = mapOf(
        "id" to comment.id, "comment" to comment.text, "spoiler" to comment.spoiler, "review" to false, "parent_id" to 0,
        "created_at" to comment.updatedAt, "updated_at" to comment.updatedAt, "replies" to 0, "likes" to comment.likes,
        "user_rating" to comment.rating, "user" to data.path("users").path(comment.user),
    )

    /** Trakt's name for the kind of thing a comment is on. */
    private fun subjectKind(on: String) = on.split('/').let { path ->
        when {
            path[0] == "movies" -> "movie"
            path[0] == "users" -> "custom_list"
            path.size > 4 -> "episode"
            path.size > 2 -> "season"
            else -> "show"
        }
    }

    /** What a comment is on, as Trakt's user comments show it. */
    private fun subjectJson(on: String): Map<String, Any?> {
        val path = on.split('/')
        if (path[0] == "users") return mapOf("type" to "list", "list" to listJson(data.path("lists").first { it.path("ids").path("slug").asText() == path[3] }))
        val item = data.path(path[0]).first { it.path("ids").path("trakt").asText() == path[1] }
        val season = path.getOrNull(3)?.let { number -> seasonsOf(item).first { it.path("number").asText() == number } }
        return when (val kind = subjectKind(on)) {
            "season" -> mapOf("type" to kind, "season" to season, "show" to item)
            "episode" -> mapOf("type" to kind, "episode" to episodeJson(season!!, path[5].toInt()), "show" to item)
            else -> mapOf("type" to kind, kind to item)
        }
    }

    /** .../comments/{sort}: one page of the comments on a movie, show, season, episode or list, in the order asked for. */
    private fun commentsOn(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val on = path.substringBefore("/comments")
        val shown = synchronized(comments) { comments.filter { it.on == on } }
        page(exchange, when (path.substringAfter("/comments/")) {
            "newest" -> shown.sortedByDescending { it.updatedAt }
            "oldest" -> shown.sortedBy { it.updatedAt }
            "highest" -> shown.sortedByDescending { it.rating ?: 0 }
            else -> shown.sortedByDescending { it.likes }
        }.map { commentJson(it) })
    }

    /**
     * POST comments: a new comment of the signed-in user (five words at least, as Trakt asks);
     * PUT and DELETE comments/{id}: the user's own comment edited or deleted; POST and DELETE
     * comments/{id}/like: a like given or taken back.
     */
    private fun writeComment(exchange: HttpExchange) {
        val user = userOf(exchange) ?: return reply(exchange, 401, "{}")
        val path = exchange.requestURI.path.removePrefix("/comments").trim('/').split('/')
        if (path[0].isEmpty()) {
            val body = json.readTree(exchange.requestBody)
            val text = body.path("comment").asText()
            if (text.trim().split(Regex("\\s+")).size < 5) return reply(exchange, 422, """{"errors":{"comment":["must be at least 5 words"]}}""")
            val on = subjectOf(body) ?: return reply(exchange, 404, "{}")
            val comment = synchronized(comments) {
                Comment((comments.maxOfOrNull { it.id } ?: 0) + 1, on, user, text, body.path("spoiler").asBoolean(), null, now(), HashSet(), 0).also { comments.add(it) }
            }
            return reply(exchange, 201, json.writeValueAsString(commentJson(comment)))
        }
        val comment = synchronized(comments) { comments.firstOrNull { it.id.toString() == path[0] } } ?: return reply(exchange, 404, "{}")
        val liking = exchange.requestMethod == "POST"
        synchronized(comments) {
            when {
                path.getOrNull(1) == "like" -> if (if (liking) comment.likedBy.add(user) else comment.likedBy.remove(user)) comment.likes += if (liking) 1 else -1
                comment.user != user -> return reply(exchange, 401, "{}")
                exchange.requestMethod == "DELETE" -> comments.remove(comment)
                else -> json.readTree(exchange.requestBody).let { body ->
                    comment.text = body.path("comment").asText()
                    comment.spoiler = body.path("spoiler").asBoolean()
                    comment.updatedAt = now()
                    return reply(exchange, 200, json.writeValueAsString(commentJson(comment)))
                }
            }
        }
        exchange.sendResponseHeaders(204, -1)
    }

    /** The path of the movie, show, season, episode or list a new comment names by its Trakt id. */
    private fun subjectOf(body: JsonNode): String? {
        fun id(kind: String) = body.path(kind).path("ids").path("trakt").asText()
        for (kind in listOf("movie", "show")) if (body.has(kind)) {
            return data.path(kind + "s").firstOrNull { it.path("ids").path("trakt").asText() == id(kind) }?.let { kind + "s/" + id(kind) }
        }
        if (body.has("list")) return data.path("lists").firstOrNull { it.path("ids").path("trakt").asText() == id("list") }?.let { "users/${it.path("user").asText()}/lists/${it.path("ids").path("slug").asText()}" }
        val episode = body.has("episode")
        val seasonId = (if (episode) id("episode").toIntOrNull()?.div(10) else id("season").toIntOrNull()) ?: return null
        return data.path("seasons").fields().asSequence().firstNotNullOfOrNull { (show, seasons) ->
            seasons.firstOrNull { it.path("ids").path("trakt").asInt() == seasonId }?.let { season ->
                "shows/$show/seasons/${season.path("number").asInt()}" + if (episode) "/episodes/${id("episode").toInt() % 10}" else ""
            }
        }
    }

    private fun personJson(person: JsonNode) = person.deepCopy<ObjectNode>().apply { remove("roles") }

    /** A list as Trakt shows it: its owner in full, its item count, and the settings it was given (defaults where none). */
    private fun listJson(list: JsonNode): Map<String, Any?> = mapOf(
        "name" to list.path("name").asText(), "description" to list.path("description").asText(""), "privacy" to list.path("privacy").asText("public"), "type" to "personal",
        "display_numbers" to list.path("display_numbers").asBoolean(false), "allow_comments" to list.path("allow_comments").asBoolean(true), "sort_by" to "rank", "sort_how" to "asc",
        "created_at" to list.path("created_at").asText("2024-01-01T00:00:00.000Z"), "updated_at" to list.path("updated_at").asText("2024-01-01T00:00:00.000Z"),
        "item_count" to list.path("items").size(), "comment_count" to 0, "likes" to list.path("liked_by").size(),
        "ids" to list.path("ids"), "user" to data.path("users").path(list.path("user").asText()),
    )

    /** The lists users made here, beside those of the data file. */
    private val createdLists = ArrayList<JsonNode>()

    /** Whom each user follows; the data file's friends follow each other. */
    private val follows = HashMap<String, MutableSet<String>>().apply {
        data.path("friends").fields().forEach { (user, friends) ->
            friends.forEach { friend -> getOrPut(user) { LinkedHashSet() }.add(friend.asText()); getOrPut(friend.asText()) { LinkedHashSet() }.add(user) }
        }
    }

    /** POST users/{slug}/follow: the signed-in user follows them (a private user's approval is pending); DELETE stops it. */
    private fun follow(exchange: HttpExchange, slug: String, user: JsonNode) {
        val me = userOf(exchange) ?: return reply(exchange, 401, "{}")
        if (exchange.requestMethod == "DELETE") {
            synchronized(follows) { follows[me]?.remove(slug) }
            return exchange.sendResponseHeaders(204, -1)
        }
        val approved = !user.path("private").asBoolean()
        if (approved) synchronized(follows) { follows.getOrPut(me) { LinkedHashSet() }.add(slug) }
        reply(exchange, 201, json.writeValueAsString(mapOf((if (approved) "approved_at" else "requested_at") to now(), "user" to user)))
    }

    /** users/{slug}/stats: the movies, shows and episodes the user watched and rated. */
    private fun stats(exchange: HttpExchange, slug: String) {
        val (history, ratings) = synchronized(lists) { listOf("history", "ratings").map { lists["$slug/$it"]?.values.orEmpty().toList() } }
        val episodes = synchronized(watched) { watched.keys.filter { it.startsWith("$slug/") } }
        val movies = history.filter { it.kind == "movie" }
        reply(exchange, 200, json.writeValueAsString(mapOf(
            "movies" to mapOf("watched" to movies.size, "minutes" to movies.sumOf { it.item.path("runtime").asInt() }, "ratings" to ratings.count { it.kind == "movie" }),
            "shows" to mapOf("watched" to episodes.map { it.split('/')[1] }.distinct().size, "ratings" to ratings.count { it.kind == "show" }),
            "episodes" to mapOf("watched" to episodes.size, "minutes" to episodes.size * 45),
        )))
    }

    /** A POST to users/{slug}/lists: the signed-in user makes a list; one without a name is refused with a 422, as Trakt does. */
    private fun createList(exchange: HttpExchange, owner: String) {
        if (userOf(exchange) != owner) return reply(exchange, 401, "{}")
        val body = json.readTree(exchange.requestBody)
        val name = body.path("name").asText().trim()
        if (name.isEmpty()) return reply(exchange, 422, """{"errors":{"name":["can't be blank"]}}""")
        val settings = listOf("description", "privacy", "display_numbers", "allow_comments").filter { body.has(it) }.associateWith { body[it] }
        val made = now()
        val list = synchronized(createdLists) {
            json.valueToTree<JsonNode>(settings + mapOf("user" to owner, "name" to name, "ids" to mapOf("trakt" to 900 + createdLists.size, "slug" to name.lowercase().replace(' ', '-')), "items" to emptyList<Any>(), "created_at" to made, "updated_at" to made))
                .also { createdLists.add(it) }
        }
        reply(exchange, 201, json.writeValueAsString(listJson(list)))
    }

    /** POST and DELETE users/{slug}/lists/{id}/like: the signed-in user likes a list or takes the like back. */
    private fun likeList(exchange: HttpExchange, list: JsonNode) {
        val me = userOf(exchange) ?: return reply(exchange, 401, "{}")
        val likedBy = list.path("liked_by") as ArrayNode
        synchronized(likedBy) {
            val at = likedBy.indexOfFirst { it.asText() == me }
            if (exchange.requestMethod == "POST" && at < 0) likedBy.add(me)
            if (exchange.requestMethod == "DELETE" && at >= 0) likedBy.remove(at)
        }
        reply(exchange, 204, "")
    }

    /** A POST to users/{slug}/lists/{id}/items[/remove]: the owner puts titles, by Trakt id, into the list or takes them out. */
    private fun changeItems(exchange: HttpExchange, list: JsonNode, remove: Boolean) {
        if (userOf(exchange) != list.path("user").asText()) return reply(exchange, 401, "{}")
        val body = json.readTree(exchange.requestBody)
        val ids = (if (body.isArray) body.toList() else body.flatMap { it }).map { it.path("ids").path("trakt").asText(it.path("id").asText()) }
        val items = list.path("items") as ArrayNode
        synchronized(items) {
            if (remove) (items.size() - 1 downTo 0).filter { items[it].path("ids").path("trakt").asText() in ids }.forEach { items.remove(it) }
            else ids.filter { id -> items.none { it.path("ids").path("trakt").asText() == id } }.forEach { id ->
                val kind = listOf("movie", "show").firstOrNull { kind -> data.path(kind + "s").any { it.path("ids").path("trakt").asText() == id } } ?: return@forEach
                items.add(json.valueToTree<JsonNode>(mapOf("type" to kind, "ids" to mapOf("trakt" to id.toInt()))))
            }
        }
        reply(exchange, 201, "{}")
    }

    /** A list's items, of the kinds asked for when the path names them. */
    private fun listItems(exchange: HttpExchange, list: JsonNode, kinds: String?) =
        page(exchange, list.path("items").mapNotNull { find(it.path("type").asText(), it) }
            .filter { (kind, _) -> kinds == null || kind in kinds.split(',') }
            .mapIndexed { index, (kind, item) -> mapOf("rank" to index + 1, "id" to index + 1, "listed_at" to now(), "type" to kind, kind to item) })

    /** lists/{id}[/items[/{kinds}]]: a list found by its Trakt id or slug, or its items. */
    private fun listById(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/lists/").split('/')
        val list = (data.path("lists") + synchronized(createdLists) { createdLists.toList() })
            .firstOrNull { it.path("ids").path("trakt").asText() == path[0] || it.path("ids").path("slug").asText() == path[0] }
            ?: return reply(exchange, 404, "{}")
        if (path.getOrNull(1) == "items") listItems(exchange, list, path.getOrNull(2)) else reply(exchange, 200, json.writeValueAsString(listJson(list)))
    }

    /** lists/popular: every list of the data file, the most liked first. */
    private fun popularLists(exchange: HttpExchange) =
        page(exchange, data.path("lists").sortedByDescending { it.path("liked_by").size() }.map {
            mapOf("like_count" to it.path("liked_by").size(), "comment_count" to 0, "list" to listJson(it))
        })

    /** Trakt gives ten a page; the data file may ask for fewer, so that a few items fill pages. */
    private val pageSize = data.path("page_size").asInt(10)

    /** One page (or as many as the limit asks for; all when neither is asked for) with Trakt's pagination headers. */
    private fun page(exchange: HttpExchange, items: List<Any?>) {
        val page = queryParameter(exchange, "page")?.toIntOrNull()
        val limit = queryParameter(exchange, "limit")?.toIntOrNull()
        val size = limit ?: pageSize
        val pageItems = if (page == null && limit == null) items else items.drop(((page ?: 1) - 1) * size).take(size)
        exchange.responseHeaders.add("X-Pagination-Page-Count", ((items.size + size - 1) / size).coerceAtLeast(1).toString())
        exchange.responseHeaders.add("X-Pagination-Item-Count", items.size.toString())
        reply(exchange, 200, json.writeValueAsString(pageItems))
    }

    /**
     * One page of the data file's movies or shows that pass the filters asked for, with Trakt's pagination headers; trending
     * and collected lists wrap each one with its count.
     */
    private fun mediaPage(exchange: HttpExchange, type: String, wrapped: Boolean) {
        val items = data.path(type).filter { matchesFilters(exchange, it) }
        page(exchange, if (wrapped) items.mapIndexed { index, item -> mapOf("watchers" to items.size - index, type.removeSuffix("s") to item) } else items)
    }

    /** Trakt's list filters: years, ratings (0-100) and runtimes as ranges, genres and networks as any-of. */
    private fun matchesFilters(exchange: HttpExchange, item: JsonNode): Boolean {
        fun inRange(name: String, value: Double) = queryParameter(exchange, name)?.split('-')?.let { (from, to) -> value >= from.toDouble() && value <= to.toDouble() } ?: true
        fun anyOf(name: String, values: List<String>) = queryParameter(exchange, name)?.split(',')?.any { it in values } ?: true
        return inRange("years", item.path("year").asDouble()) && inRange("ratings", item.path("rating").asDouble() * 10) &&
            inRange("runtimes", item.path("runtime").asDouble()) && anyOf("genres", item.path("genres").map { it.asText() }) &&
            anyOf("networks", listOf(item.path("network").asText()))
    }

    /**
     * search/{id type}/{id}: the movies, shows and episodes of the kinds asked for that carry that id;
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
        } + if ("episode" !in kinds) emptyList() else data.path("shows").flatMap { show ->
            seasonsOf(show).flatMap { season -> (1..season.path("aired_episodes").asInt()).map { episodeJson(season, it) } }
                .filter { (it["ids"] as Map<*, *>)[idType]?.toString() == id }.map { mapOf("type" to "episode", "score" to 1000, "episode" to it, "show" to show) }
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
                    entries.forEach { request ->
                        // A show of the history is watched: all of it, or the seasons it names.
                        if (list == "history" && request.path("type").asText() == "show") writeEpisodes(user, request, remove = false)
                        if (request.has("seasons")) return@forEach
                        val (kind, item) = find(request.path("type").asText(), request) ?: return@forEach
                        entriesByKey["$kind/${item.path("ids").path("trakt")}"] = Entry(kind, item, now(), request.path("rating").takeIf { it.isInt }?.asInt())
                    }
                }
            }
        }
    }

    init {
        // Read now, so that the episodes of the data file's history are watched from the start.
        lists.size
    }

    private fun now() = java.time.Instant.now().toString()

    /** The movie, show or episode of the data file that carries any of the ids the request names. */
    private fun find(kind: String, request: JsonNode): Pair<String, JsonNode>? {
        val ids = request.path("ids")
        // An episode's IMDb id is "tt000" and its Trakt id, as episodeJson gives it.
        if (kind == "episode") return episodeOf(ids.path("trakt").asInt().takeIf { it != 0 } ?: ids.path("imdb").asText().removePrefix("tt").toIntOrNull() ?: 0)?.let { (_, season, number) -> kind to json.valueToTree(episodeJson(season, number)) }
        return data.path(kind + "s").firstOrNull { item -> ids.fields().asSequence().any { (name, id) -> !id.isNull && item.path("ids").path(name).asText() == id.asText() } }?.let { kind to it }
    }

    /**
     * sync/{list}[/{movies|shows}]: the signed-in user's list in Trakt's shape (sync/watched is the
     * history, with the shows of which an episode was watched); a POST to sync/{list}
     * adds the movies and shows of its body and one to sync/{list}/remove takes them away.
     */
    private fun sync(exchange: HttpExchange) {
        val user = userOf(exchange) ?: return reply(exchange, 401, "{}")
        val path = exchange.requestURI.path.removePrefix("/sync/").split('/')
        val list = if (path[0] == "watched") "history" else path[0]
        val entries = synchronized(lists) { lists.getOrPut("$user/$list") { LinkedHashMap() } }
        if (exchange.requestMethod == "POST") return write(exchange, user, entries, remove = path.getOrNull(1) == "remove", history = list == "history")
        val kind = path.getOrNull(1)?.removeSuffix("s")
        // sync/history/episodes/{id}: when the user watched that episode, if they did.
        if (list == "history" && kind == "episode" && path.size > 2) return reply(exchange, 200, json.writeValueAsString(listOfNotNull(episodeOf(path[2].toInt())?.let { (show, season, number) ->
            synchronized(watched) { watched["$user/${show.path("ids").path("trakt").asText()}/${season.path("number").asInt()}/$number"] }?.let { mapOf("watched_at" to it) } })))
        val shown = synchronized(lists) { entries.values.filter { kind == null || it.kind == kind } }
        // What the user watched holds, beside the whole shows, each show with an episode watched.
        val partlyWatched = if (path[0] != "watched" || kind == "movie") emptyList() else synchronized(watched) {
            watched.keys.filter { it.startsWith("$user/") }.map { it.split('/')[1] }.distinct()
                .filter { id -> shown.none { it.kind == "show" && it.item.path("ids").path("trakt").asText() == id } }
                .mapNotNull { id -> find("show", json.valueToTree(mapOf("ids" to mapOf("trakt" to id))))?.let { Entry("show", it.second, now(), null) } }
        }
        page(exchange, entriesJson(shown + partlyWatched))
    }

    /** users/hidden/recommendations: the movies the signed-in user hid; a POST hides those of its body and one to .../remove shows them again. */
    private fun hidden(exchange: HttpExchange) {
        val user = userOf(exchange) ?: return reply(exchange, 401, "{}")
        val entries = synchronized(lists) { lists.getOrPut("$user/hidden") { LinkedHashMap() } }
        if (exchange.requestMethod == "POST") return write(exchange, user, entries, remove = exchange.requestURI.path.endsWith("/remove"), history = false)
        page(exchange, entriesJson(synchronized(lists) { entries.values.toList() }))
    }

    /** recommendations/movies: the data file's movies that the signed-in user has neither seen nor hidden. */
    private fun recommendations(exchange: HttpExchange) {
        val user = userOf(exchange) ?: return reply(exchange, 401, "{}")
        val known = synchronized(lists) { listOf("history", "hidden").flatMap { lists["$user/$it"]?.values.orEmpty() } }
            .filter { it.kind == "movie" }.map { it.item.path("ids").path("trakt").asText() }
        reply(exchange, 200, json.writeValueAsString(data.path("movies").filter { it.path("ids").path("trakt").asText() !in known }))
    }

    private fun entriesJson(entries: List<Entry>) = entries.mapIndexed { index, entry ->
        mapOf(
            "id" to index + 1, "rank" to index + 1, "type" to entry.kind, entry.kind to entry.item, "plays" to 1,
            "listed_at" to entry.at, "rated_at" to entry.at, "watched_at" to entry.at, "last_watched_at" to entry.at,
            "collected_at" to entry.at, "rating" to entry.rating, "action" to "watch",
        )
    }

    /** The show, the season and the number of the data file's episode with this Trakt id. */
    private fun episodeOf(traktId: Int): Triple<JsonNode, JsonNode, Int>? = data.path("shows").firstNotNullOfOrNull { show ->
        seasonsOf(show).firstOrNull { it.path("ids").path("trakt").asInt() == traktId / 10 }?.let { season ->
            Triple(show, season, traktId % 10).takeIf { it.third in 1..season.path("aired_episodes").asInt() }
        }
    }

    /**
     * Adds to or takes from a list the movies, shows and episodes of the body; in the history, the
     * episodes (by their ids, or as seasons of a show) are the user's watched episodes.
     */
    private fun write(exchange: HttpExchange, user: String, entries: LinkedHashMap<String, Entry>, remove: Boolean, history: Boolean) {
        val body = json.readTree(exchange.requestBody)
        val counts = LinkedHashMap<String, Int>()
        val notFound = LinkedHashMap<String, List<JsonNode>>()
        counts["episodes"] = body.path("shows").filter { it.has("seasons") || history }.sumOf { writeEpisodes(user, it, remove) }
        if (history) counts["episodes"] = counts["episodes"]!! + body.path("episodes").count { request ->
            val (show, season, number) = episodeOf(request.path("ids").path("trakt").asInt()) ?: return@count false
            mark(user, "${show.path("ids").path("trakt").asText()}/${season.path("number").asInt()}/$number", remove, request.path("watched_at").textValue())
        }
        for (kind in if (history) listOf("movie", "show") else listOf("movie", "show", "episode")) {
            val (found, missing) = body.path(kind + "s").filterNot { it.has("seasons") }.partition { find(kind, it) != null }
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

    /** A coming episode of the data file's "releases": its show, and the episode as Trakt shows it. */
    private fun releasedEpisodeJson(release: JsonNode) = mapOf(
        "season" to release.path("season").asInt(), "number" to release.path("number").asInt(), "title" to release.path("title").asText(),
        "ids" to mapOf("trakt" to release.path("trakt").asInt(), "tvdb" to null, "tmdb" to null, "imdb" to null), "number_abs" to null, "overview" to "",
        "first_aired" to releaseDay(release).atStartOfDay(java.time.ZoneOffset.UTC).plusHours(2).toString(), "runtime" to 45, "rating" to 0.0, "votes" to 0, "comment_count" to 0,
    )

    /** The day a release of the data file comes out: "in_days" after today. */
    private fun releaseDay(release: JsonNode) = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(release.path("in_days").asLong())

    /**
     * calendars/my/{movies|shows}/{start}/{days}: the data file's coming movies and episodes that
     * come out in those days, of the movies and shows on the signed-in user's lists (or of a show
     * the user watched).
     */
    private fun calendar(exchange: HttpExchange) {
        val user = userOf(exchange) ?: return reply(exchange, 401, "{}")
        val (kind, start, days) = exchange.requestURI.path.removePrefix("/calendars/my/").split('/')
        val single = kind.removeSuffix("s")
        val from = java.time.LocalDate.parse(start)
        val mine = synchronized(lists) { lists.filterKeys { it.startsWith("$user/") }.values.flatMap { it.keys } } +
            synchronized(watched) { watched.keys.filter { it.startsWith("$user/") }.map { "show/" + it.split('/')[1] } }
        val releases = data.path("releases").path(kind).filter { release ->
            val day = releaseDay(release)
            !day.isBefore(from) && day.isBefore(from.plusDays(days.toLong())) && "$single/${release.path(single).asText()}" in mine
        }
        reply(exchange, 200, json.writeValueAsString(releases.map { release ->
            val item = find(single, json.valueToTree(mapOf("ids" to mapOf("trakt" to release.path(single).asInt()))))!!.second
            if (kind == "movies") mapOf("released" to releaseDay(release).toString(), "movie" to item)
            else releasedEpisodeJson(release).let { mapOf("first_aired" to it["first_aired"], "episode" to it, "show" to item) }
        }))
    }

    /** The check-in each user has running, as what it is of. */
    private val checkIns = HashMap<String, Any>()

    /** checkin: a POST checks the user in to a movie or episode, unless one is running (409); a DELETE ends the one running. */
    private fun checkIn(exchange: HttpExchange) {
        val user = userOf(exchange) ?: return reply(exchange, 401, "{}")
        if (exchange.requestMethod == "DELETE") {
            synchronized(checkIns) { checkIns.remove(user) }
            return exchange.sendResponseHeaders(204, -1)
        }
        val body = json.readTree(exchange.requestBody)
        val kind = if (body.has("episode")) "episode" else "movie"
        val id = body.path(kind).path("ids").path("trakt").asInt()
        val item = find(kind, body.path(kind))?.second
            ?: data.path("releases").path("shows").firstOrNull { kind == "episode" && it.path("trakt").asInt() == id }?.let { releasedEpisodeJson(it) }
            ?: return reply(exchange, 404, "{}")
        val running = synchronized(checkIns) { checkIns.putIfAbsent(user, item) }
        if (running != null) return reply(exchange, 409, json.writeValueAsString(mapOf("expires_at" to java.time.Instant.now().plusSeconds(2700).toString())))
        reply(exchange, 201, json.writeValueAsString(mapOf("id" to 1, "watched_at" to now(), kind to item)))
    }
}
