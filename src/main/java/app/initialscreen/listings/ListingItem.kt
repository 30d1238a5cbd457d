/*
 * Holds the current state of one strip, matched to its ListingConfig by id; ListingsViewModel
 * rebuilds these from each child view model's output and publishes them as one ordered list.
 */
package app.initialscreen.listings

import androidx.annotation.StringRes
import app.customlist.ui.CustomListListing
import app.lorlavo.support.Result
import app.media3.AdapterObject
import app.model.MediaType
import app.ui.history.model.ListEntry

/**
 * Data model meant to represent the state for it's corresponding ListingConfig
 */
sealed class ListingItem {
    abstract val id: Int

    /**
     * mediumItems is null while the strip's pages are still loading, which is how
     * ListingsViewModel first stores it.
     */
    data class MediaItemsItem(
            override val id: Int,
            val mediaType: MediaType,
            val icon: Int,
            val iconColor: Int,
            @StringRes val title: Int,
            val mediumItems: List<AdapterObject>?
    ) : ListingItem()

    /**
     * activity stays null until the friends view model delivers a result.
     */
    data class FriendsActivityItem(
            override val id: Int,
            val activity: Result<List<ListEntry>>?
    ) : ListingItem()

    data class CustomListsItem(
            override val id: Int,
            val icon: Int,
            val iconColor: Int,
            @StringRes val title: Int,
            val customLists: List<CustomListListing?>
    ) : ListingItem()

}
