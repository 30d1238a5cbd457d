/*
 * Turns a JSON object holding a "movies" array into NetflixMovies. The whole tree is read first.
 * Each array element is then mapped field by field to a NetflixDetails, with its country codes
 * gathered into a set.
 */
package app.json

import app.model.NetflixDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import movies.NetflixMovies
import movies.id.NetflixMovieId

/**
 * Deserializes the [NetflixMovies] JSON
 */
class MovieListDeserializer : JsonDeserializer<NetflixMovies>() {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): NetflixMovies {
        return readMovies(parser, context)
    }

    fun readMovies(parser: JsonParser, context: DeserializationContext) : NetflixMovies {
        val data = context.readTree(parser)
        val movieArr = data["movies"]

        // The list is presized to the array length, since there is exactly one NetflixDetails per
        // element.
        val allMovies = ArrayList<NetflixDetails>(movieArr.size())

        for (movie in movieArr) {
            val id = NetflixMovieId(movie["netflixId"].asText())
            val imdbId = movie["imdbId"].asText()
            // The rating is read as a double and then narrowed to Float, so precision beyond Float
            // is dropped.
            val netflixRating = movie["netflixRating"].asDouble().toFloat()
            val countryCodes = collectCountryCodes(movie["countryCodes"])
            allMovies += NetflixDetails(id, imdbId, netflixRating, countryCodes)
        }

        return NetflixMovies(allMovies)
    }

    /**
     * Duplicates collapse in the set and order is not kept. For example, ["US","US","GB"] yields
     * two codes.
     */
    private fun collectCountryCodes(ccArr: JsonNode): HashSet<String> {
        val collected = HashSet<String>(ccArr.size())
        for (c in ccArr) {
            collected.add(c.asText())
        }
        return collected
    }
}
