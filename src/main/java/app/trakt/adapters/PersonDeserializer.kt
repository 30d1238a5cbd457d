/*
 * Maps a person JSON object to Person. Name and ids are read directly, and the remaining profile
 * fields are read through optString.
 */
package app.trakt.adapters

import app.model.Person
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.optString
import java.time.LocalDate

class PersonDeserializer : JsonDeserializer<Person>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): Person {
        val root = context.readTree(parser)
        return Person(
            name = root["name"].asText(),
            traktId = root["ids"]["trakt"].asInt(),
            slug = root["ids"]["slug"].asText(),
            tmdbId = root["ids"]["tmdb"].asInt(),
            biography = root["biography"].optString().takeUnless { it == "" },
            birthday = root["birthday"].optString()?.let {LocalDate.parse(it)},
            death = root["death"].optString()?.let { LocalDate.parse(it) },
            birthplace = root["birthplace"].optString(),
            homepage = root["homepage"].optString()
        )
    }
}
