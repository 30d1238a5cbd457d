/*
 * Tells ListAdapter which rows of a media strip stand for the same item and whether a matched row
 * must be bound again.
 */
package app.brivilio

import androidx.recyclerview.widget.DiffUtil
import app.media3.AdapterObject
import app.media3.AdapterObject.LoadingInProgress
import app.media3.AdapterObject.MediaWithPoster
import app.model.Medium

internal class MediaDiffCallback(private val dummy: Medium) : DiffUtil.ItemCallback<AdapterObject>() {
    override fun areItemsTheSame(
            oldItem: AdapterObject,
            newItem: AdapterObject
    ): Boolean {
        // Any two loading rows count as one item, and a loading row never matches a poster row.
        if (oldItem is LoadingInProgress<*> && newItem is LoadingInProgress<*>) {
            return true
        }
        if (oldItem is LoadingInProgress<*> || newItem is LoadingInProgress<*>) {
            return false
        }
        val oldFilm = oldItem as MediaWithPoster
        val newFilm = newItem as MediaWithPoster
        // A dummy never matches anything, so placeholder rows are replaced rather than updated in
        // place.
        if (oldFilm.media == dummy || newFilm.media == dummy) {
            return false
        }
        return oldFilm.media == newFilm.media
    }

    override fun areContentsTheSame(
            oldItem: AdapterObject,
            newItem: AdapterObject
    ): Boolean {
        if (oldItem is LoadingInProgress<*>) {
            return true
        }

        val oldFilm = oldItem as MediaWithPoster
        val newFilm = newItem as MediaWithPoster

        // Compares the whole AdapterObject with equals, not just the media.
        return oldItem == newItem
    }
}
