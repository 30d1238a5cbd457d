/*
 * Builds People from a credits object. Each "cast" entry becomes an Actor holding its character
 * names and nested person, and each "crew"."directing" entry becomes a Person. deserialize reads
 * the tree once and hands subtrees to the private readers. Those readers decode every "person"
 * object through the parser's codec, so whatever deserializer the codec holds for Person is
 * applied.
 */
package app.trakt.adapters

import app.model.Actor
import app.model.People
import app.model.Person
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class CreditsDeserializer : JsonDeserializer<People>() {
    private fun readCastCredit(parser: JsonParser, node: JsonNode): Actor {
        val characters = mutableListOf<String>()
        // "characters" must be present and hold values read as text, kept in order. A missing key
        // gives null and forEach throws.
        node["characters"].forEach {
            characters.add(it.asText())
        }
        return Actor(
            characters,
            node["person"].traverse(parser.codec).readValueAs(Person::class.java)
        )
    }

    private fun readPerson(parser: JsonParser, node: JsonNode): Person {
        return node["person"].traverse(parser.codec).readValueAs(Person::class.java)
    }

    /**
     * A null node, from a missing "crew" or "directing" key, gives an empty list instead of an
     * error.
     */
    private fun readDirectingPersons(parser: JsonParser, node: JsonNode?): List<Person> {
        if (node == null) return emptyList()
        val castCredits = mutableListOf<Person>()
        node.forEach {
            castCredits.add(readPerson(parser, it))
        }
        return castCredits
    }

    /**
     * A missing "cast" key gives an empty list. When "cast" is present, each entry needs
     * "characters" and "person".
     */
    private fun readCastCredits(parser: JsonParser, node: JsonNode?): List<Actor> {
        if (node == null) return emptyList()
        val castCredits = mutableListOf<Actor>()
        node.forEach {
            castCredits.add(readCastCredit(parser, it))
        }
        return castCredits
    }

    override fun deserialize(parser: JsonParser, context: DeserializationContext): People {
        val root = context.readTree(parser)
        val cast = readCastCredits(parser, root["cast"])
        val directors = readDirectingPersons(parser, root["crew"]?.get("directing"))
        return People(
            cast = cast,
            directors = directors
        )
    }
}
