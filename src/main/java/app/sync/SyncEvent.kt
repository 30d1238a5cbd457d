/*
 * These are the states importEvents reports: InProgress first, then one of Imported with a count,
 * Failed or Error.
 */
package app.sync

/**
 * How an import of an IMDb list went.
 */
sealed class SyncEvent {
    data object InProgress : SyncEvent()
    data class Imported(val count: Int) : SyncEvent()
    /** Trakt took part of the list and then refused. */
    data object Failed : SyncEvent()
    /** The file could not be read. */
    data class Error(val throwable: Throwable) : SyncEvent()
}
