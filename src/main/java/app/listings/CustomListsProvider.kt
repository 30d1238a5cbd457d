/*
 * Supplies the account's custom lists to a listings strip by passing each fetch straight to the
 * sync repository.
 */
package app.listings

import app.lists.ListsProvider
import app.trakt.TraktSyncRepository

class CustomListsProvider(private val customListsRepository: TraktSyncRepository) : ListsProvider {
    override suspend fun fetchItems() = customListsRepository.fetchAccountLists()
}
