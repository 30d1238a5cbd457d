/*
 * One suspend call yields all lists, with a failure carried inside the Result.
 */
package app.lists

import app.model.CustomList

/**
 * Where a Home strip of Trakt lists gets its lists.
 */
interface ListsProvider {
    suspend fun fetchItems(): Result<List<CustomList>>
}
