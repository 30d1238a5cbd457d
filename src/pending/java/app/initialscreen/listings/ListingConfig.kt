package app.initialscreen.listings

import androidx.annotation.StringRes
import customlists.CustomListsProvider
import app.media3.MediaFilter

/**
 * Represents the configuration of each listing.
 */
sealed class ListingConfig {
    abstract val id: Int

    /**
     * As a plain data class, equality also rests on id alone, since id is its only property.
     */
    data class FriendsActivity(override val id: Int) : ListingConfig()

    data class MediaListing(
            override val id: Int,
            val icon: Int,
            val iconColor: Int,
            @StringRes val title: Int,
            val mediumProvider: MediaFilter
    ) : ListingConfig() {
        // Configs are identified by their id only
        override fun equals(other: Any?): Boolean = (other as? MediaListing)?.id == id

        override fun hashCode(): Int = id
    }

    data class CustomLists(
            override val id: Int,
            val icon: Int,
            val iconColor: Int,
            @StringRes val title: Int,
            val customListsProvider: CustomListsProvider
    ) : ListingConfig() {
        // Configs are identified by their id only
        override fun equals(other: Any?): Boolean = (other as? CustomLists)?.id == id

        override fun hashCode(): Int = id
    }

}
