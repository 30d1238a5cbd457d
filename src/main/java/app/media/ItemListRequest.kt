package app.media

import movies.id.TraktId

/** Items to add or remove, by Trakt id; SyncItemListSerializer writes it. */
data class ItemListRequest(val items: List<TraktId>)
