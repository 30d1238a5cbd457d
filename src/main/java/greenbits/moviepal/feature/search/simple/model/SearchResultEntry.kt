package greenbits.moviepal.feature.search.simple.model

/** A row of the search results: the search screen's name for app.lists.ListEntry. */
typealias SearchResultEntry = app.lists.ListEntry
