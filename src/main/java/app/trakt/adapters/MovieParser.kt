/*
 * Hands the whole JSON value, read as a tree, to the injected MovieMapper, whose toMovie builds
 * the TitleDetails.
 */
package app.trakt.adapters

import app.model.TitleDetails
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.MovieMapper

/**
 * The class needs a MovieMapper in its constructor, so it has to be registered as an instance
 * rather than created by Jackson from an annotation.
 */
class MovieParser(private val movieParser: MovieMapper) : JsonDeserializer<TitleDetails>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TitleDetails {
        return movieParser.toMovie(ctxt.readTree(p))
    }
}
