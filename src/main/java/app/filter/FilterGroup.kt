package app.filter

import app.model.TitleDetails
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class FilterGroup {
    private val filters = mutableListOf<MovieFilter<TitleDetails>>()

    fun addFilter(filter: MovieFilter<TitleDetails>): Boolean = filters.add(filter)

    // Starts every filter concurrently, then awaits them in order and stops at the first rejection.
    suspend fun matchesAll(item: TitleDetails): Boolean {
        // With no filters every item passes.
        if (filters.isEmpty()) return true

        return coroutineScope {
            // Every filter is started before any result is read, so a rejection from an early
            // filter does not stop later filters from running.
            val result = filters
                    .map { filter -> async { filter.check(item) } }
                    .none { filter -> !filter.await() }
            result
        }
    }
}
