/*
 * Describes each strip of the initial screen as one of three configurations keyed by an integer
 * id; ListingsViewModel keeps them in a set and builds a matching child view model for each one it
 * adds.
 */
package app.initialscreen.listings

import androidx.annotation.StringRes
import app.lists.ListsProvider
import app.model.Medium
import greenbits.moviepal.ui.mediastrips.model.MediaProvider

/**
 * Represents the configuration of each listing.
 */
sealed class ListingConfig {
    /**
     * Keys every per-strip map in ListingsViewModel and sets the order of the combined list,
     * lowest id first.
     */
    abstract val id: Int

    data class FriendsActivityConfig(override val id: Int) : ListingConfig()

    data class MediaListingConfig(
            override val id: Int,
            val icon: Int,
            val iconColor: Int,
            @StringRes val titleRes: Int,
            val mediaFilter: MediaProvider<Medium>
    ) : ListingConfig() {
        // Configs are identified by their id only
        override fun equals(other: Any?): Boolean = (other as? MediaListingConfig)?.id == id

        /**
         * Hashing by id matches equals, so a set keeps one such config per id even when icon,
         * title or provider differ.
         */
        override fun hashCode(): Int = id
    }

    data class CustomListsConfig(
            override val id: Int,
            val icon: Int,
            val iconColor: Int,
            @StringRes val titleRes: Int,
            val listsProvider: ListsProvider
    ) : ListingConfig() {
        // Configs are identified by their id only
        override fun equals(other: Any?): Boolean = (other as? CustomListsConfig)?.id == id

        override fun hashCode(): Int = id
    }

}
