/*
 * Null-tolerant field readers and a translation-list reader shared by the movie and show mappers.
 */
package data.mapper

import com.fasterxml.jackson.databind.JsonNode

/**
 * Only integer-typed nodes count, so a numeric string like "42" gives null.
 */
fun JsonNode.optInt() = takeIf { isInt }?.asInt()

fun JsonNode.optString() = takeUnless { isNull }
    ?.asText(null)
    ?.takeUnless { it == "null" }

fun parseTranslations(node: JsonNode): List<String> {
    val translations = ArrayList<String>(node.size())
    for (translation in node["available_translations"]) {
        translations.add(translation.asText())
    }
    return translations
}
