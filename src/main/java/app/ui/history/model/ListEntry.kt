/*
 * Row models for the friends' activity strip.
 */
package app.ui.history.model

import app.model.TraktUser
import java.time.ZonedDateTime

/**
 * A row of the friends' activity strip: a friend with when they last watched something, or the
 * row shown while loading or when no friend has watched anything.
 */
sealed class ListEntry {
    /**
     * Null only for EmptyEntry and LoadingEntry, so a non-null user always means a WatchedEntry.
     * That entry's watchedAt may still be null.
     */
    abstract val user: TraktUser?

    data class WatchedEntry(override val user: TraktUser, val watchedAt: ZonedDateTime?) : ListEntry()

    data object EmptyEntry : ListEntry() {
        override val user: TraktUser? = null
    }

    data object LoadingEntry : ListEntry() {
        override val user: TraktUser? = null
    }
}
