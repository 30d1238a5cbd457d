/*
 * Produces a TmdbPersonImages from a response's "profiles" array. deserialize hands off to
 * parseProfiles, which reads the tree and the device language. The shared ImageUrlBuilder then
 * filters the entries by that language and builds each kept one as an ImagePath through
 * createProfile.
 */
package app.tmdb.parser

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import app.image.profile.ImagePath
import app.lorlavo.support.LanguageProvider
import app.tmdb.model.TmdbPersonImages

class ProfilesParser(private val imagesParser: ImageUrlBuilder) :
    JsonDeserializer<TmdbPersonImages>() {

    private fun buildProfiles(node: JsonNode, deviceLanguage: String): List<ImagePath> {
        return imagesParser.parseImageUrls(
            node = node,
            deviceLanguage = deviceLanguage,
            imagesNodeName = "profiles",
            urlBuilderCreator = ::createProfile
        )
    }

    /**
     * Receives the configured image base URL and the entry's file_path, in that order, and keeps
     * both in the ImagePath.
     */
    private fun createProfile(baseUrl: String, filePath: String) = ImagePath(baseUrl, filePath)

    override fun deserialize(parser: JsonParser, context: DeserializationContext): TmdbPersonImages {
        return parseProfiles(parser, context)
    }

    fun parseProfiles(parser: JsonParser, context: DeserializationContext): TmdbPersonImages {
        val node = context.readTree(parser)
        val deviceLanguage = LanguageProvider.getLanguageCode()

        return TmdbPersonImages(buildProfiles(node, deviceLanguage))
    }
}
