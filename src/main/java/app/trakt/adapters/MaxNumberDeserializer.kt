/*
 * Scans a JSON array for the largest "number" field and returns it after MaxNumber.validate.
 * deserialize wraps that value with MaxNumber.of.
 */
package app.trakt.adapters

import app.media.MaxNumber
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class MaxNumberDeserializer : JsonDeserializer<MaxNumber>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): MaxNumber {
        return MaxNumber.of(readMaxNumber(parser, context))
    }

    fun readMaxNumber(parser: JsonParser, context: DeserializationContext): Int {
        val node = context.readTree(parser)
        // Because the scan starts at 0, an empty array or numbers that are all at or below 0 give
        // 0. For numbers 1, 4 and 2 the result is 4.
        var maxNumber = 0
        node.forEach {
            val number = it["number"].asInt()
            if (number > maxNumber) {
                maxNumber = number
            }
        }
        return MaxNumber.validate(maxNumber)
    }
}
