package app.customlist.ui

import app.image.ImageUrlProvider
import app.model.CustomList

/**
 * Pairs a custom list with its backdrop, which stays null until one has been fetched.
 */
data class CustomListListing(
    val customList: CustomList,
    val backdrop: ImageUrlProvider?
)
