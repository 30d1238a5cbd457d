/*
 * Jackson builds it through the annotated constructor, skipping unknown fields.
 */
package app.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/** One entry of the history or watchlist: a movie, a show or an episode. */
@JsonIgnoreProperties(ignoreUnknown = true)
class MediaEntry @JsonCreator constructor(
    @JsonProperty("movie") val movie: TitleDetails?,
    @JsonProperty("show") val show: Show?,
    @JsonProperty("episode") val episode: Episode? = null,
) {
    /**
     * Movie wins, then episode, then show, so an entry holding a show and its episode gives the
     * episode; none gives null.
     */
    fun toModel(): Medium? = movie ?: episode ?: show
}
