/*
 * Binds a list of users, each paired with a seen status and a watchlist status, to rows that show
 * the user's avatar, name and status icons. Each status is a Result, so a failed lookup turns on
 * the error icon while the status icons read the failure as null. Click listeners are set once per
 * view holder in its init block and look up the row's item when clicked: the name and avatar open
 * the user's profile screen, and the error icon opens a dialog with the failure messages.
 * Replacing items rebinds every row.
 */
package app.movie.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.friends2.FriendStatusViewModel
import app.model.SeenStatus
import app.model.TraktUser
import app.model.WatchlistStatus
import app.ui.ErrorMessages
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import greenbits.moviepal.R
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity

@SuppressLint("NotifyDataSetChanged")
class ShowListAdapter(fragment: Fragment) : RecyclerView.Adapter<ShowListAdapter.ItemViewHolder>() {

    /**
     * Placeholder shown while an avatar loads. mutate() gives this drawable its own state, so the
     * tint below doesn't change the same resource drawn elsewhere; SRC_ATOP paints the highlight
     * color over the drawable's opaque pixels.
     */
    private val highlightDrawable = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.bg_poster_placeholder)!!
        .mutate()
        .apply {
            val resources = fragment.resources
            val color = ResourcesCompat.getColor(resources, R.color.highlightColor, fragment.requireContext().theme)
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

    /**
     * Setting a new list redraws all rows at once, with no per-item diff; that full refresh is why
     * the lint warning is suppressed on the class.
     */
    var items = emptyList<Pair<TraktUser, FriendStatusViewModel.Statuses>>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_show_item, parent, false)
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, i: Int) {
        holder.bindItem(i)
    }

    /**
     * Each visibility rule reads both statuses on its own, so several icons can show together: a
     * seen failure plus a watchlist UNKNOWN shows both pending and error.
     */
    private fun ItemViewHolder.bindItem(i: Int) {
        val pair = items[i]
        val user = pair.first
        val statuses = pair.second

        bindPosterAndTitle(user)
        bindSeenVisibility(statuses.seenStatus)
        bindInWatchlistVisibility(statuses.watchlistStatus)
        bindPendingVisibility(statuses.seenStatus, statuses.watchlistStatus)
        bindAddVisibility(statuses.seenStatus, statuses.watchlistStatus)
        bindErrorVisibility(statuses.seenStatus, statuses.watchlistStatus)
    }

    private fun ItemViewHolder.bindPosterAndTitle(user: TraktUser) {
        RequestOptions().placeholder(highlightDrawable)
            .let { options ->
                Glide.with(itemView.context).load(user.avatarUrl).apply(options).into(posterView)
            }

        // Each space becomes a line break, so a two-word name shows on two lines; a null name
        // clears the text.
        titleView.text = user.name?.replace(' ', '\n')
    }

    private fun ItemViewHolder.bindSeenVisibility(seenResult: Result<SeenStatus>) {
        seenView.visibleIf(seenResult.getOrNull() == SeenStatus.SEEN)
    }

    private fun ItemViewHolder.bindInWatchlistVisibility(watchlistResult: Result<WatchlistStatus>) {
        inWatchlistView.visibleIf(watchlistResult.getOrNull() == WatchlistStatus.IN_WATCHLIST)
    }

    private fun ItemViewHolder.bindPendingVisibility(
        seenResult: Result<SeenStatus>,
        watchlistResult: Result<WatchlistStatus>,
    ) {
        // Pending shows while either status is still UNKNOWN; a failed Result gives null here and
        // doesn't count as pending.
        pendingView.visibleIf(
            seenResult.getOrNull() == SeenStatus.UNKNOWN || watchlistResult.getOrNull() == WatchlistStatus.UNKNOWN
        )
    }

    private fun ItemViewHolder.bindAddVisibility(
        seenResult: Result<SeenStatus>,
        watchlistResult: Result<WatchlistStatus>,
    ) {
        // Add only shows when both lookups succeeded with negative answers; if either failed or is
        // unknown, it stays hidden.
        addToWatchlistView.visibleIf(
            seenResult.getOrNull() == SeenStatus.NOT_SEEN && watchlistResult.getOrNull() == WatchlistStatus.NOT_IN_WATCHLIST
        )
    }

    private fun ItemViewHolder.bindErrorVisibility(
        seenResult: Result<SeenStatus>,
        watchlistResult: Result<WatchlistStatus>,
    ) {
        // Checks the failure side of each Result rather than any status value, so it is
        // independent of the icon rules above.
        val hasError = seenResult.exceptionOrNull() != null || watchlistResult.exceptionOrNull() != null
        errorView.visibleIf(hasError)
    }

    private fun View.visibleIf(value: Boolean) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun ItemViewHolder.openUserProfile() {
        // The listener outlives binding, so the position is read at click time; NO_POSITION, such
        // as for a row being removed, makes the click do nothing.
        val position = adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
            ?: return

        val context = posterView.context

        // The profile screen receives the whole user object under the "trakt_user" extra key.
        val i = Intent(context, UserProfileActivity::class.java)
            .putExtra("trakt_user", items[position].first)

        context.startActivity(i)
    }

    private fun ItemViewHolder.showErrorDialog() {
        val context = errorView.context

        // Like openUserProfile, NO_POSITION means there is no item to show.
        val position = adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
            ?: return
        val statuses = items[position].second

        val seenError = statuses.seenStatus.exceptionOrNull()
        val watchlistError = statuses.watchlistStatus.exceptionOrNull()

        // With both failures, the message is the two texts joined by a line break; with one, it is
        // just that text. The button has no listener, so pressing it only closes the dialog.
        AlertDialog.Builder(context)
            .setMessage(
                buildString {
                    when {
                        seenError != null && watchlistError != null -> {
                            append(ErrorMessages.buildErrorMessage(context, null, seenError))
                            appendLine()
                            append(ErrorMessages.buildErrorMessage(context, null, watchlistError))
                        }

                        seenError != null -> append(ErrorMessages.buildErrorMessage(context, null, seenError))
                        watchlistError != null -> append(
                            ErrorMessages.buildErrorMessage(
                                context,
                                null,
                                watchlistError
                            )
                        )
                    }
                }
            )
            .setPositiveButton(R.string.fix_it, null)
            .show()
    }

    /**
     * Inner so its listeners can reach the adapter's items and private helpers. Views are looked
     * up once per holder and reused across binds.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val posterView: ImageView = itemView.findViewById(R.id.poster)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val seenView: View = itemView.findViewById(R.id.seen)
        val inWatchlistView: View = itemView.findViewById(R.id.inWatchlist)
        val addToWatchlistView: View = itemView.findViewById(R.id.add)
        val pendingView: View = itemView.findViewById(R.id.pending)
        val errorView: View = itemView.findViewById(R.id.error)

        init {
            // tooltipText exists only from Android O (API 26), so older devices show no tooltips.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                with(seenView) {
                    tooltipText = seenView.context.getString(R.string.seen)
                }

                with(addToWatchlistView) {
                    tooltipText = seenView.context.getString(R.string.add)
                }
            }

            setupItemClick()

            setupErrorClick()
        }

        private fun setupErrorClick() {
            errorView.setOnClickListener { showErrorDialog() }
        }

        private fun setupItemClick() {
            val openDetails: View.OnClickListener = View.OnClickListener { openUserProfile() }
            titleView.setOnClickListener(openDetails)
            posterView.setOnClickListener(openDetails)
        }
    }
}
