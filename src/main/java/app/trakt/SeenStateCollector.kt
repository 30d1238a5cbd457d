/*
 * Reacts to each auth state emitted to it by resetting the repository's last-seen time: cleared
 * when not integrated, and set to the current time otherwise.
 */
package app.trakt

import java.time.ZonedDateTime
import kotlinx.coroutines.flow.FlowCollector

internal class SeenStateCollector(private val traktSeenRepository: TraktSeenRepository) : FlowCollector<TraktAuthRepository.AuthState> {
    override suspend fun emit(value: TraktAuthRepository.AuthState) {
        if (value is TraktAuthRepository.AuthState.NotIntegrated) {
            traktSeenRepository.lastSeenTime.value = null
        } else {
            traktSeenRepository.lastSeenTime.value = ZonedDateTime.now()
        }
    }
}
