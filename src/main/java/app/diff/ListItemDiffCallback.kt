/*
 * Tells DiffUtil how to match and compare ListEntry rows, so a list adapter can rebind only the
 * rows that changed. Two entries count as the same item when they share a subtype and an equal
 * image collection (posters, stills or profile pictures) or, for the filter row, equal active
 * filters. Their contents are then compared on the wrapped model. DiffUtil calls
 * areContentsTheSame only for pairs that areItemsTheSame accepted, and entries of different
 * subtypes never match.
 */
package app.diff

import androidx.recyclerview.widget.DiffUtil
import app.lists.ListEntry

class ListItemDiffCallback : DiffUtil.ItemCallback<ListEntry>() {

    override fun areItemsTheSame(oldItem: ListEntry, newItem: ListEntry): Boolean = when {
        oldItem is ListEntry.Filters && newItem is ListEntry.Filters -> {
            oldItem.activeFilters == newItem.activeFilters
        }
        oldItem is ListEntry.MovieEntry && newItem is ListEntry.MovieEntry -> {
            oldItem.posters == newItem.posters
        }
        oldItem is ListEntry.ShowEntry && newItem is ListEntry.ShowEntry -> {
            oldItem.posters == newItem.posters
        }
        oldItem is ListEntry.EpisodeEntry && newItem is ListEntry.EpisodeEntry -> {
            oldItem.stills == newItem.stills
        }
        oldItem is ListEntry.PersonEntry && newItem is ListEntry.PersonEntry -> {
            oldItem.profilePictures == newItem.profilePictures
        }
        oldItem is ListEntry.CustomListEntry && newItem is ListEntry.CustomListEntry -> {
            oldItem.posters == newItem.posters
        }
        else -> false
    }


    override fun areContentsTheSame(oldItem: ListEntry, newItem: ListEntry): Boolean = when {
        oldItem is ListEntry.Filters && newItem is ListEntry.Filters -> {
            // This compares references, so a filter row whose active filters are an equal but
            // newly built instance is still treated as changed and rebound.
            oldItem.activeFilters === newItem.activeFilters
        }
        oldItem is ListEntry.MovieEntry && newItem is ListEntry.MovieEntry -> {
            oldItem.movie == newItem.movie
        }
        oldItem is ListEntry.ShowEntry && newItem is ListEntry.ShowEntry -> {
            oldItem.show == newItem.show
        }
        oldItem is ListEntry.EpisodeEntry && newItem is ListEntry.EpisodeEntry -> {
            oldItem.episode == newItem.episode
        }
        oldItem is ListEntry.PersonEntry && newItem is ListEntry.PersonEntry -> {
            oldItem.person == newItem.person
        }
        oldItem is ListEntry.CustomListEntry && newItem is ListEntry.CustomListEntry -> {
            oldItem.list == newItem.list
        }
        else -> false
    }
}
