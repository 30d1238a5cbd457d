/*
 * Shows custom lists in a RecyclerView, where each row pairs a CustomList with a list of nullable
 * poster URL builders. A full bind fills in the title, the optional note, the item count, the
 * relative update date and four poster slots, then passes the list to the loadPosters callback.
 * When a new pair compares equal on its CustomList but differs in posters, the diff callback sends
 * the changed poster indices as a payload, and the payload bind redraws only those slots. Taps on
 * a row or its note look up the item by adapter position when the click happens.
 */
package app.customlists

import greenbits.moviepal.R
import app.image.AltUrlBuilder
import app.image.ImageSize
import app.model.CustomList
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import android.content.DialogInterface
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.time.Instant

/**
 * onCustomListClicked gets the row's list when its container is tapped; loadPosters is called on
 * each full bind and never on a payload-only bind.
 */
class CustomListAdapter(
    private val onCustomListClicked: (CustomList) -> Unit,
    private val loadPosters: (CustomList) -> Unit
) : ListAdapter<Pair<CustomList, List<AltUrlBuilder?>>, CustomListAdapter.CustomListViewHolder>(DIFF_CALLBACK) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lv_custom_list_item, parent, false)
        return CustomListViewHolder(view)
    }

    private fun bindDate(holder: CustomListViewHolder, e: CustomList) {
        // Joins the localized label and a relative span such as "5 minutes ago", with minute
        // resolution measured against the current time.
        holder.dateView.text = String.format(
            "%s %s",
            holder.itemView.context.getString(R.string.custom_list_updated_date),
            DateUtils.getRelativeTimeSpanString(
                e.updatedAt.toInstant().toEpochMilli(),
                Instant.now().toEpochMilli(),
                DateUtils.MINUTE_IN_MILLIS
            )
        )
    }

    private fun bindCount(holder: CustomListViewHolder, e: CustomList) {
        // itemCount is passed twice: once to pick the plural form and once as the format argument.
        holder.countView.text = holder.itemView.context.resources.getQuantityString(
            R.plurals.custom_list_items,
            e.itemCount,
            e.itemCount
        )
    }

    private fun bindPoster(holder: CustomListViewHolder, index: Int, poster: AltUrlBuilder?) {
        val imageView = holder.posterViews[index]
        if (poster != null) {
            imageView.visibility = View.VISIBLE
            // The MINIMUM-size request is the thumbnail, so it shows while the W500 image is still
            // loading.
            Glide.with(imageView.context)
                .load(poster.buildUrl(ImageSize.W500))
                .thumbnail(Glide.with(imageView.context)
                    .load(poster.buildUrl(ImageSize.MINIMUM)))
                .into(imageView)
        } else {
            // INVISIBLE rather than GONE keeps the slot's space, so the remaining posters stay in
            // place.
            imageView.visibility = View.INVISIBLE
        }
    }

    private fun bindPosters(holder: CustomListViewHolder, posters: List<AltUrlBuilder?>) {
        // Loops over the four views, not over the posters; a shorter list leaves the extra slots
        // null through getOrNull, which hides them.
        val count = holder.posterViews.count()
        for (i in 0 until count) {
            bindPoster(holder, i, posters.getOrNull(i))
        }
    }

    override fun onBindViewHolder(holder: CustomListViewHolder, position: Int) {
        val (cl, posters) = getItem(position)
        holder.titleView.text = cl.name
        if (cl.description.isNotEmpty()) {
            holder.noteView.visibility = View.VISIBLE
            holder.noteView.text = cl.description
        } else {
            holder.noteView.visibility = View.GONE
        }
        bindCount(holder, cl)
        bindDate(holder, cl)
        bindPosters(holder, posters)
        // The partial-bind overload does not call this, so later poster payloads do not trigger
        // another load request.
        loadPosters(cl)
    }

    override fun onBindViewHolder(holder: CustomListViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind, which the base class routes to the
        // two-argument overload.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // Each payload lists the indices of posters that changed
        val (_, posters) = getItem(position)
        payloads.forEach {
            // Payloads come from getChangePayload below. With old posters [a, b, null] and new
            // posters [a, c, d], the payload is [1, 2], so only slots 1 and 2 are rebound from the
            // current item.
            val changes = it as List<Int>
            changes.forEach { index -> bindPoster(holder, index, posters.getOrNull(index)) }
        }
    }

    /**
     * Inner class so that its click handlers can reach the adapter's getItem and callbacks.
     */
    inner class CustomListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val countView: TextView = itemView.findViewById(R.id.count)
        val dateView: TextView = itemView.findViewById(R.id.date)
        private val container: ViewGroup = itemView.findViewById(R.id.container)
        val posterViews: List<ImageView> = listOf<ImageView>(
            itemView.findViewById(R.id.poster1),
            itemView.findViewById(R.id.poster2),
            itemView.findViewById(R.id.poster3),
            itemView.findViewById(R.id.poster4),
        )
        val noteView: TextView = itemView.findViewById(R.id.note)

        init {
            container.setOnClickListener { onContainerClick(this, this@CustomListAdapter, it) }
            noteView.setOnClickListener { onNoteClick(this, this@CustomListAdapter, itemView, it) }
        }

        private fun onContainerClick(holder: CustomListViewHolder, adapter: CustomListAdapter, view: View) {
            // Reads the position at click time, so the row resolves to its current item;
            // NO_POSITION, for example during a pending layout or removal, ignores the tap.
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return

            val (cl, _) = adapter.getItem(position)
            adapter.onCustomListClicked(cl)
        }

        private fun onNoteClick(holder: CustomListViewHolder, adapter: CustomListAdapter, itemView: View, view: View) {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return

            val (cl, _) = adapter.getItem(position)
            // Shows the full description, which the row's note view may not fit.
            AlertDialog.Builder(itemView.context)
                .setMessage(cl.description)
                .setNegativeButton(R.string.cancel, ::ignoreDialogClick)
                .show()
        }

        // The dialog dismisses itself; nothing else to do
        private fun ignoreDialogClick(di: DialogInterface, which: Int) {
        }
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Pair<CustomList, List<AltUrlBuilder?>>>() {
            override fun areItemsTheSame(
                oldItem: Pair<CustomList, List<AltUrlBuilder?>>,
                newItem: Pair<CustomList, List<AltUrlBuilder?>>
            ): Boolean {
                // Two rows are the same item when their CustomList values are equal.
                return oldItem.first == newItem.first
            }

            override fun areContentsTheSame(
                oldItem: Pair<CustomList, List<AltUrlBuilder?>>,
                newItem: Pair<CustomList, List<AltUrlBuilder?>>
            ): Boolean {
                // Only the poster lists are compared here.
                return oldItem.second == newItem.second
            }

            override fun getChangePayload(
                oldItem: Pair<CustomList, List<AltUrlBuilder?>>,
                newItem: Pair<CustomList, List<AltUrlBuilder?>>
            ): Any? {
                // Stays null until the first difference, so no list is allocated when nothing
                // changed.
                var changes: MutableList<Int>? = null
                // Walks the new list's indices and compares each entry with the old one at the
                // same index; a missing old entry counts as null.
                for (i in newItem.second.indices) {
                    if (oldItem.second.getOrNull(i) != newItem.second[i]) {
                        if (changes == null) changes = mutableListOf()
                        changes.add(i)
                    }
                }

                // An empty list is returned rather than null, so the payload bind runs and rebinds
                // nothing.
                return changes ?: emptyList<Int>()
            }
        }
    }
}
