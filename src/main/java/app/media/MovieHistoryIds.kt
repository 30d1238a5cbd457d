/*
 * Wraps a set of TraktId values, so each id appears at most once.
 */
package app.media

import movies.id.TraktId

@JvmInline
value class MovieHistoryIds(val ids: Set<TraktId>)
