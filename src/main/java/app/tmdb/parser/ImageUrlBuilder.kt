/*
 * Wraps each entry of one named JSON image array through a caller-supplied factory, then keeps the
 * entries that match the device language and falls back to the others.
 */
package app.tmdb.parser

import com.fasterxml.jackson.databind.JsonNode
import data.mapper.optString

class ImageUrlBuilder {
    fun <T> parseImageUrls(
        node: JsonNode,
        deviceLanguage: String,
        imagesNodeName: String,
        urlBuilderCreator: (String, String) -> T
    ): List<T> {
        // A missing array makes get return null, so size() throws here.
        val allUrls = ArrayList<T>(node.get(imagesNodeName).size())
        val localizedUrls = ArrayList<T>(node.get(imagesNodeName).size())

        for (imageNode in node.get(imagesNodeName)) {
            val filePath = imageNode.get("file_path").asText()
            val imageLanguageNode = imageNode.get("iso_639_1")
            val imageLanguage = if (imageLanguageNode != null) imageLanguageNode.optString() else null
            val urlBuilder = urlBuilderCreator(System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/"), filePath)

            // Images without a language fit any locale, so they go into both lists
            when {
                imageLanguage == null -> {
                    allUrls.add(urlBuilder)
                    localizedUrls.add(urlBuilder)
                }
                deviceLanguage == imageLanguage -> {
                    localizedUrls.add(urlBuilder)
                }
                else -> {
                    allUrls.add(urlBuilder)
                }
            }
        }

        // Example with device language "en" and entries tagged en, none and fr: the localized list
        // is [en, none], so it is returned. With "de" it is [none]. The other list is returned
        // only when no entry matches and none lacks a language.
        return if (localizedUrls.isNotEmpty()) localizedUrls else allUrls
    }
}
