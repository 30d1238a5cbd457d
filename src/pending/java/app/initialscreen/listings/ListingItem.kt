package app.initialscreen.listings

import androidx.annotation.StringRes
import app.model.CustomList
import app.model.MediaType
import app.model.Medium
import app.lorlavo.support.Result

/**
 * Data model meant to represent the state for it's corresponding ListingConfig
 */
sealed class ListingItem {
    abstract val id: Int

    /**
     * mediumItems is null while loading, unlike an empty loaded list.
     */
    data class MediaItems(
            override val id: Int,
            val mediaType: MediaType,
            val icon: Int,
            val iconColor: Int,
            @StringRes val title: Int,
            val mediumItems: List<Medium>?
    ) : ListingItem()

    /**
     * activity is null until the first result arrives.
     */
    data class FriendsActivity(
            override val id: Int,
            val activity: Result?
    ) : ListingItem()

    /**
     * customLists starts as an empty list rather than null before data loads.
     */
    data class CustomLists(
            override val id: Int,
            val icon: Int,
            val iconColor: Int,
            @StringRes val title: Int,
            val customLists: List<CustomList>
    ) : ListingItem()

}
