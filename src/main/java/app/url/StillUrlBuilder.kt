package app.url

import java.io.Serializable

/**
 * Builds still image URLs by joining a base URL, a resolution segment and a path.
 */
data class StillUrlBuilder(
    private val baseUrl: String,
    private val path: String
) : Serializable {
    /**
     * No separator is inserted, so baseUrl, the segment and path must carry their own slashes.
     */
    fun build(resolution: TileSize): String = "${baseUrl}${resolution.pathSegment}$path"
}
