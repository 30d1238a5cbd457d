/*
 * Reads the JSON tree and hands it to the injected ShowMapper, which builds the Show. Jackson
 * calls this class; the mapper does the field mapping.
 */
package app.trakt.adapters

import app.model.Show
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import data.mapper.ShowMapper

class ShowDeserializer(
    private val showParser: ShowMapper
) : JsonDeserializer<Show>() {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): Show {
        val root = context.readTree(parser)
        return showParser.toShow(root)
    }
}
