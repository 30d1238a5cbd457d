/*
 * A recent-suggestions provider in one-line query mode, so no second line is kept; its authority
 * string must match the provider's declared authority.
 */
package greenbits.moviepal.feature.search.simple.view

import android.content.SearchRecentSuggestionsProvider

/** Keeps the titles opened from the search, as SearchFragment saves them (one line each). */
class SimpleSearchSuggestionsProvider : SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions("greenbits.moviepal.feature.search.simple.view.SimpleSearchSuggestionsProvider", DATABASE_MODE_QUERIES)
    }
}
