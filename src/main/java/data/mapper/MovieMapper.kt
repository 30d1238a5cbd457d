/*
 * Turns a movie JSON object into a TitleDetails. toMovie reads each field directly or through the
 * optInt/optString helpers, so absent or null values become null or a default. Two private steps
 * handle the less direct fields: parseReleaseDate and parseGenres. Genres with unknown slugs are
 * sent to the CrashReporter and dropped rather than failing the mapping.
 */
package data.mapper

import app.genre.Genre
import app.model.TitleDetails
import app.lorlavo.support.CrashReporter
import com.fasterxml.jackson.databind.JsonNode
import java.time.LocalDate
import movies.id.ItemRef

class MovieMapper(private val crashReporter: CrashReporter) {

    // A release date is only returned when the year is known as well.
    private fun parseReleaseDate(jsonNode: JsonNode, year: Int?): LocalDate? {
        val released = jsonNode["released"].optString() ?: return null
        // LocalDate.parse expects an ISO date such as "2010-07-16" and throws on any other format.
        return if (year != null) LocalDate.parse(released) else null
    }

    private fun parseGenres(jsonNode: JsonNode): List<Genre> {
        val genres = ArrayList<Genre>()
        for (node in jsonNode["genres"]) {
            // ArrayList.add returns true, so the run block fires only when fromSlug returns null;
            // recognised genres keep their input order.
            Genre.fromSlug(node.asText())?.let(genres::add) ?: run {
                crashReporter.report(RuntimeException("Unknown movie genre with slug \"${node.asText()}\""))
            }
        }
        return genres
    }

    /**
     * Movies get fixed zero episode and season counts and no poster path. An empty tagline becomes
     * null, and votes fall back to 0 when the key is absent.
     */
    fun toMovie(movieNode: JsonNode) = TitleDetails(
        tmdbId = movieNode["ids"]["tmdb"].asInt(),
        traktId = ItemRef(movieNode["ids"]["trakt"].asInt()),
        slug = movieNode["ids"]["slug"].asText(),
        imdbId = movieNode["ids"]["imdb"]?.takeUnless { it.isNull }?.asText(),
        title = movieNode["title"].asText(),
        year = movieNode["year"].optInt(),
        releaseDate = parseReleaseDate(movieNode, movieNode["year"].optInt()),
        overview = movieNode["overview"].optString().orEmpty(),
        posterPath = null,
        tagline = movieNode["tagline"].optString().takeUnless { it == "" },
        homepage = movieNode["homepage"].optString(),
        rating = movieNode["rating"].asDouble().toFloat(),
        votes = movieNode["votes"]?.asInt() ?: 0,
        runtime = movieNode["runtime"].optInt(),
        genres = parseGenres(movieNode),
        originalTitle = movieNode["original_title"]?.optString(),
        language = movieNode["language"].asText(),
        episodeCount = 0,
        seasonCount = 0,
        availableTranslations = parseTranslations(movieNode)
    )
}
