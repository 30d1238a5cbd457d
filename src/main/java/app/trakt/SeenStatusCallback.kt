/*
 * Adapts a callback that receives the full set of seen IDs into one that reports a single movie's
 * seen status, checked by its trakt ID; errors pass straight through.
 */
package app.trakt

import app.model.SeenStatus
import app.model.TitleDetails
import app.lorlavo.support.ListCallback
import movies.id.ItemRef

class SeenStatusCallback(
    private val movie: TitleDetails,
    private val callback: ListCallback<SeenStatus>
) : ListCallback<Set<ItemRef>> {
    override fun onSuccess(value: Set<ItemRef>) = checkSeen(value)

    override fun onError(error: Exception) = callback.onError(error)

    private fun checkSeen(seenIds: Set<ItemRef>) {
        callback.onSuccess(if (seenIds.contains(movie.traktId)) SeenStatus.SEEN else SeenStatus.NOT_SEEN)
    }
}
