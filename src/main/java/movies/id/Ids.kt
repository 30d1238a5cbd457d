package movies.id

import java.io.Serializable

/** A movie, show or other item, by its Trakt id. */
data class ItemRef(val id: Int) : Serializable {
    companion object {
        @Suppress("FunctionName")
        fun Trakt(id: Int) = ItemRef(id)
    }
}

/** A movie by its Trakt id. */
data class MovieKey(val id: Int) : Serializable

/** A show by its Trakt id. */
data class ShowKey(val id: Int) : Serializable

/** A season by its Trakt id. */
data class SeasonKey(val id: Int) : Serializable

/** An episode by its Trakt id. */
data class EpisodeTraktId(val id: Int) : Serializable

/** A user's custom list by its Trakt id. */
data class CustomListKey(val id: Int) : Serializable

/** Any Trakt item by its Trakt id. */
data class TraktId(val id: Int) : Serializable

/** An episode by its Trakt id. */
data class ShowId(val id: Int) : Serializable

/** A Netflix title by its Netflix id. */
data class NetflixId(val id: Int) : Serializable
