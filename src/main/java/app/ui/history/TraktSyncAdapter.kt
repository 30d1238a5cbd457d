/*
 * Shows a RecyclerView list of users who watched an item, plus an empty-state row and a loading
 * row. Rows are ListEntry values submitted through ListAdapter, which diffs them with
 * DIFF_CALLBACK and calls onBindViewHolder for changed rows. Binding switches the time label,
 * spinner and empty container on or off per entry type. Tapping a row's avatar or name opens that
 * user's profile screen.
 */
package app.ui.history

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ui.history.model.ListEntry
import com.bumptech.glide.Glide
import greenbits.moviepal.R
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity
import java.time.Instant

internal class TraktSyncAdapter(context: Context) :
    ListAdapter<ListEntry, TraktSyncAdapter.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Built once per adapter; mutate() lets the yellow tint apply to this copy without changing
     * other drawables loaded from the same resource, and the !! throws if the resource cannot be
     * loaded.
     */
    private val placeholder =
        ContextCompat.getDrawable(context, R.drawable.ic_people)!!.mutate().apply {
            colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, R.color.pal_yellow),
                PorterDuff.Mode.SRC_ATOP,
            )
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_trakt_sync, parent, false),
        )
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        // Holders are reused across entry types, so every branch sets the visibility of time,
        // progress bar and container explicitly; otherwise a holder that last showed a loading row
        // would keep its spinner.
        when (val item = getItem(position)) {
            is ListEntry.WatchedEntry -> {
                holder.run {
                    container.isGone = true
                    progressBar.isGone = true

                    // A missing watch time hides the label; bindRelativeTime makes it visible
                    // again for rows that have one.
                    if (item.watchedAt != null) {
                        bindRelativeTime(item)
                    } else {
                        time.isGone = true
                    }
                    // Each space becomes a line break, so "Jane Doe" shows on two lines; a null
                    // name leaves the text empty.
                    title.text = item.user.name?.replace(' ', '\n')

                    // Glide ties the request to the row's context and shows the tinted placeholder
                    // until the avatar loads.
                    Glide.with(itemView.context)
                        .load(item.user.avatarUrl)
                        .placeholder(placeholder)
                        .into(poster)
                }
            }
            is ListEntry.EmptyEntry -> {
                holder.run {
                    time.isGone = true
                    progressBar.isGone = true
                    container.isVisible = true
                }
            }
            is ListEntry.LoadingEntry -> {
                holder.run {
                    time.isGone = true
                    progressBar.isVisible = true
                    container.isGone = true
                }
            }
        }
    }

    /**
     * A watch a few minutes ago is not reported in minutes, because the resolution is never finer
     * than one day; the empty-string fallback covers a null time.
     */
    private fun ViewHolder.bindRelativeTime(entry: ListEntry.WatchedEntry) {
        time.isInvisible = false
        time.text = entry.watchedAt?.let {
            DateUtils.getRelativeTimeSpanString(
                it.toInstant().toEpochMilli(),
                Instant.now().toEpochMilli(),
                DateUtils.DAY_IN_MILLIS,
            )
        } ?: ""
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.item_trakt_sync_poster)
        val title: TextView = itemView.findViewById(R.id.item_trakt_sync_title)
        val time: TextView = itemView.findViewById(R.id.item_trakt_sync_time)
        val progressBar: ProgressBar = itemView.findViewById(R.id.item_trakt_sync_progress)
        val container: View = itemView.findViewById(R.id.item_trakt_sync_container)

        init {
            val view = this
            itemView.run {
                // Opens the profile of the user shown in this row
                val listener = View.OnClickListener {
                    // The position is read when the click happens, not when the row is bound;
                    // NO_POSITION appears while the row is being removed or relaid out, and
                    // returning early avoids calling getItem with it.
                    val position = view.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@OnClickListener
                    poster.context.apply {
                        val intent = Intent(this, UserProfileActivity::class.java).apply {
                            // Reading the user from getItem relies on ViewHolder being an inner
                            // class of the adapter; the user travels to the profile screen under
                            // the "trakt_user" extra.
                            putExtra("trakt_user", getItem(position).user)
                        }
                        startActivity(intent)
                    }
                }

                // Only the avatar and name respond; taps elsewhere on the row do nothing.
                poster.setOnClickListener(listener)
                title.setOnClickListener(listener)
            }
        }
    }

    companion object {
        /**
         * Rows match by user, so an updated timestamp for the same user animates as a change rather
         * than a remove plus insert.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ListEntry>() {
            override fun areItemsTheSame(
                oldItem: ListEntry,
                newItem: ListEntry,
            ): Boolean {
                return oldItem.user == newItem.user
            }

            // The whole entry is compared through ListEntry's equals, so a changed watch time for
            // the same user rebinds that row.
            override fun areContentsTheSame(
                oldItem: ListEntry,
                newItem: ListEntry,
            ): Boolean {
                return oldItem == newItem
            }
        }
    }
}
