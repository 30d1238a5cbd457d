/*
 * Runs a file import into Trakt in two steps. First, startImport checks for a Trakt token and
 * fires either the connect prompt or the file picker. The screen then calls importFile with the
 * picked file. Subclasses supply how a file becomes entries and how those entries are sent.
 */
package app.sync

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.livedata.SingleLiveEvent
import app.model.ImdbListEntry
import app.trakt.TraktAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import oauth.OAuthToken

/**
 * Imports a list file into Trakt: without a Trakt account it asks to connect one, otherwise it
 * asks for the file, reads it and hands its entries to performSync.
 */
abstract class BaseSyncTask(private val traktStoreRepository: TraktAuthRepository) : ViewModel() {
    private val importEvents = SingleLiveEvent<SyncEvent>()
    private val confirmDialogEvents = SingleLiveEvent<Unit>()
    private val pickFileEvents = SingleLiveEvent<Unit>()

    fun importEvents(): LiveData<SyncEvent> = importEvents
    fun confirmDialogEvents(): LiveData<Unit> = confirmDialogEvents
    fun pickFileEvents(): LiveData<Unit> = pickFileEvents

    protected abstract suspend fun performSync(movies: List<ImdbListEntry>): Result<Int>

    protected abstract fun loadRatings(uri: Uri): List<ImdbListEntry>

    /**
     * Meant for subclasses inside performSync: it returns the token, or throws
     * IllegalStateException when no account is connected.
     */
    protected fun requireToken(): OAuthToken =
        traktStoreRepository.getAccessToken() ?: throw IllegalStateException("Not connected to Trakt")

    fun startImport() {
        if (traktStoreRepository.getAccessToken() == null) {
            confirmDialogEvents.value = Unit
        } else {
            pickFileEvents.value = Unit
        }
    }

    fun importFile(uri: Uri) {
        // This is set before the coroutine starts, so observers see InProgress at once.
        importEvents.value = SyncEvent.InProgress
        viewModelScope.launch {
            val entries = try {
                // Reading runs on the IO dispatcher. Any exception from it becomes Error, and
                // performSync is then skipped.
                withContext(Dispatchers.IO) { loadRatings(uri) }
            } catch (e: Exception) {
                importEvents.value = SyncEvent.Error(e)
                return@launch
            }
            // A successful Result gives Imported with its count; a failed one gives Failed.
            importEvents.value = performSync(entries).fold({ SyncEvent.Imported(it) }, { SyncEvent.Failed })
        }
    }
}
