/*
 * Passes straight through to the repository's account-lists call and returns its Result unchanged.
 */
package app.lists

import app.trakt.TraktSyncRepository

/**
 * The user's Trakt lists for the New Year strip.
 */
class RecentHistoryProvider(private val customListsRepository: TraktSyncRepository) : ListsProvider {
    override suspend fun fetchItems() = customListsRepository.fetchAccountLists()
}
