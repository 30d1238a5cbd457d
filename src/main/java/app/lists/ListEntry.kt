/*
 * Defines the kinds of items a list can show: custom lists, movies, shows, episodes and people,
 * each with optional image paths and a score. It also defines a Filters value carrying the active
 * EntryType set. Each entry overrides equality to compare only its identifying model, so score and
 * images are ignored when entries are compared, hashed or deduplicated.
 */
package app.lists

import app.model.CustomList
import app.model.Episode
import app.model.Person
import app.model.Show
import app.model.TitleDetails
import java.io.Serializable

sealed interface ListEntry {

    /**
     * Both the posters list and its individual elements may be null.
     */
    data class CustomListEntry(
        val list : CustomList,
        val posters: List<PosterPath?>?,
        val score : Float
    ) : ListEntry, Serializable {

        // Entries are identified by their list only
        override fun equals(other: Any?): Boolean = (other as? CustomListEntry)?.list == list

        /**
         * The hash uses the same single field as equals, keeping the two consistent for hashed
         * collections.
         */
        override fun hashCode(): Int = list.hashCode()
    }

    data class MovieEntry(
        val movie: TitleDetails,
        val posters: List<PosterPath?>?,
        val score: Float
    ) : ListEntry, Serializable {

        // Entries are identified by their movie only
        override fun equals(other: Any?): Boolean = (other as? MovieEntry)?.movie == movie

        override fun hashCode(): Int = movie.hashCode()
    }

    data class ShowEntry(
        val show : Show,
        val posters: List<PosterPath?>?,
        val score: Float
    ) : ListEntry, Serializable {

        // Entries are identified by their show only
        override fun equals(other: Any?): Boolean = (other as? ShowEntry)?.show == show

        override fun hashCode(): Int = show.hashCode()
    }

    data class EpisodeEntry(
        val show : Show,
        val episode: Episode,
        val stills: List<StillPath?>?,
        val score: Float
    ) : ListEntry, Serializable {

        // Entries are identified by their episode only
        override fun equals(other: Any?): Boolean = (other as? EpisodeEntry)?.episode == episode

        /**
         * Only the episode decides equality, so the same episode paired with two different Show
         * values still counts as one entry.
         */
        override fun hashCode(): Int = episode.hashCode()
    }

    data class PersonEntry(
        val person : Person,
        val profilePictures : List<PersonPath?>?,
        val score: Float
    ) : ListEntry, Serializable {

        // Entries are identified by their person only
        override fun equals(other: Any?): Boolean = (other as? PersonEntry)?.person == person

        override fun hashCode(): Int = person.hashCode()
    }


    /**
     * There is one constant per entry kind above, and Filters holds a set of these.
     */
    enum class EntryType {
        MOVIE,
        SHOW,
        EPISODE,
        PERSON,
        CUSTOM_LIST;
    }

    /**
     * Filters keeps the generated data-class equality over its whole set, unlike the entries
     * above.
     */
    data class Filters(val activeFilters: Set<EntryType>) : ListEntry

}
