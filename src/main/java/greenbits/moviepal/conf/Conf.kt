/*
 * A static holder for one shared EventsRepository.
 */
package greenbits.moviepal.conf

import com.google.firebase.firestore.FirebaseFirestore
import core.shared.app.events.data.EventsRepository

/** The older locator that the event screens take their repository from. */
object Conf {
    /**
     * Built on first access over the default Firestore instance, then reused.
     */
    private val repository by lazy { EventsRepository(FirebaseFirestore.getInstance()) }

    @JvmStatic
    fun getEventsRepository(): EventsRepository = repository
}
