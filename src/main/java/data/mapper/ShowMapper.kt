/*
 * Turns a show JSON object into a Show. Genre and status parsing report unrecognised values to the
 * CrashReporter and carry on, so an unexpected value from the server degrades to a missing field
 * instead of an exception.
 */
package data.mapper

import app.genre.GenreOption
import app.model.Show
import app.lorlavo.support.CrashReporter
import com.fasterxml.jackson.databind.JsonNode
import java.time.ZonedDateTime
import movies.id.MovieKey

open class ShowMapper(private val crashReporter: CrashReporter) {

    private fun JsonNode.parseGenres(): List<GenreOption> {
        val genres = ArrayList<GenreOption>()
        for (node in get("genres")) {
            GenreOption.fromSlug(node.asText())?.let(genres::add) ?: run {
                crashReporter.report(RuntimeException("Unknown show genre with slug \"${node.asText()}\""))
            }
        }
        return genres
    }

    /**
     * An empty status gives null without a report; a non-empty status that fromString does not
     * recognise is reported, then also gives null.
     */
    private fun JsonNode.parseStatus(): Show.Status? {
        val text = this["status"].asText()
        if (text == "") return null

        return Show.Status.fromString(text) ?: run {
            crashReporter.report(RuntimeException("Unknown Show Status \"$text\""))
            null
        }
    }

    /**
     * first_aired is read as a zoned timestamp and kept as the date in the string's own zone, so
     * "2011-04-17T01:00:00.000Z" becomes 2011-04-17. Both episodeCount and airedEpisodes come from
     * aired_episodes, episodeRuntime reuses runtime with 0 as its fallback, and seasonCount is
     * left null.
     */
    fun toShow(node: JsonNode) = Show(
        traktId = MovieKey(node["ids"]["trakt"].asInt()),
        slug = node["ids"]["slug"].asText(),
        imdbId = node["ids"]["imdb"].optString(),
        tmdbId = node["ids"]["tmdb"].optInt(),
        tvdbId = node["ids"]["tvdb"].optInt(),
        title = node["title"].asText(),
        year = node["year"].optInt(),
        seasonCount = null,
        overview = node["overview"].optString().orEmpty(),
        firstAired = node["first_aired"].optString()?.let { ZonedDateTime.parse(it).toLocalDate() },
        runtime = node["runtime"].optInt(),
        language = node["language"].asText(),
        network = node["network"].asText(),
        country = node["country"].optString(),
        status = node.parseStatus(),
        rating = node["rating"].asDouble().toFloat(),
        votes = node["votes"]?.asInt() ?: 0,
        episodeRuntime = node["runtime"].optInt() ?: 0,
        genres = node.parseGenres(),
        episodeCount = node["aired_episodes"].asInt(),
        airedEpisodes = node["aired_episodes"].asInt(),
        availableTranslations = parseTranslations(node)
    )
}
