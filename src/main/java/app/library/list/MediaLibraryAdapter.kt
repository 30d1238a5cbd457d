/*
 * Shows a list of MediaItem entries, each wrapping a TitleDetails or a Show, as grid or list rows,
 * and turns taps on a row into calls on the view model. A full bind fills every field and may ask
 * the view model to fetch IMDb data, posters or translations that are still missing. A partial
 * bind reads the marker objects that DiffCallback.getChangePayload produces and redraws only the
 * fields that changed. Removing a seen or watchlist state is deferred: the view model first
 * records a pending change, a Snackbar offers undo, and the change is committed only when the
 * Snackbar is dismissed by anything other than its action.
 */
package app.library.list

import app.forecast.MediaItem
import app.forecast.MediaSyncViewModel
import app.model.ImdbMedia
import app.model.Medium
import app.image.AltUrlBuilder
import app.model.SeenStatus
import app.model.Show
import app.model.TitleDetails
import app.model.WatchlistStatus
import app.ui.CountFormatter
import app.ui.PosterLoader
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import listings.LayoutMode
import navigation.NavigationBarProvider
import java.util.Locale

class MediaLibraryAdapter(
    private val viewModel: MediaSyncViewModel,
    private val fragment: Fragment,
    private val onRateSelectedListener: (movie: Medium, userRating: Int) -> Unit
) : ListAdapter<MediaItem, MediaLibraryAdapter.MediaViewHolder>(DIFF_CALLBACK) {

    /**
     * Only onCreateViewHolder reads this value, so changing it affects only holders created
     * afterwards; holders already inflated keep their grid or list layout.
     */
    var layoutType: LayoutMode = LayoutMode.GRID
    /**
     * Points at the Snackbar most recently created by either show method; creating a new one
     * replaces this reference without dismissing the earlier Snackbar.
     */
    private var snackbar: Snackbar? = null
    /**
     * Recomputed on every access. It returns the fragment's navigation bar when the fragment
     * implements NavigationBarProvider, and null otherwise, which leaves the Snackbar without an
     * anchor.
     */
    private val fragmentView: View? get(){
        if(fragment is NavigationBarProvider){
            return fragment.getNavigationBar()
        }
        return null;
    }

    /**
     * Snackbar.dismiss() reports a non-action dismiss event to the attached callback, so a pending
     * seen or watchlist change is committed rather than undone.
     */
    fun dismissSnackbar(){
        snackbar?.dismiss()
        snackbar = null
    }

    /**
     * Runs for a full bind. The rating uses "%.1f" in the default locale, so 7.25 becomes "7.3".
     * Any medium other than TitleDetails or Show throws.
     */
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val medium = getItem(position)
        holder.ratingView.text = String.format(Locale.getDefault(), "%.1f", when (val media = medium.medium) {
            is TitleDetails -> media.rating
            is Show -> media.rating
            else -> throwUnsupportedMedia(media)
        })
        // The safe call skips this when the inflated layout has no item_genre view.
        holder.genreView?.text = when (val media = medium.medium) {
            is TitleDetails -> genreNames.format(media.votes)
            is Show -> genreNames.format(media.votes)
            else -> throwUnsupportedMedia(media)
        }
        holder.bindTitle(medium)
        holder.bindLength(medium)
        holder.bindLength(medium)
        holder.bindPosters(medium.medium, medium.posters)
        holder.bindRating(medium.medium, medium.imdbMedia)
        holder.bindSeenStatus(medium)
        holder.bindWatchlistStatus(medium)
        holder.bindEpisodeCount(medium)
        // A null translation means none has been requested yet, so enrichment is started. Once
        // translation holds any value, even one whose getOrNull() is null, it is not requested
        // again.
        if(medium.translation == null){
            viewModel.enrichTranslation(medium.medium)
        }
    }

    /**
     * An empty payload list means a full rebind, which super routes to the two-argument overload.
     * Otherwise each entry is one list built by getChangePayload, and RecyclerView may merge
     * several updates into one call. Marker objects the when does not match are ignored.
     */
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()){
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        val element = getItem(position)
        for (payloadSet in payloads) {
            for (payload in payloadSet as List<*>) {
                when (payload) {
                    RatingChange -> holder.bindRating(element.medium, element.imdbMedia)
                    GenresChange -> holder.bindPosters(element.medium, element.posters)
                    SeenChange -> holder.bindSeenStatus(element)
                    WatchlistChange -> holder.bindWatchlistStatus(element)
                    CountChange -> holder.bindEpisodeCount(element)
                    TitleChange -> holder.bindTitle(element)
                }
            }
        }
    }

    /**
     * viewType is ignored; only layoutType picks which layout is inflated.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (layoutType == LayoutMode.GRID) {
            val v = inflater.inflate(R.layout.list_item_movie_grid, parent, false)
            MediaViewHolder(v)
        } else {
            val v = inflater.inflate(R.layout.list_item_movie, parent, false)
            MediaViewHolder(v)
        }
    }

    /**
     * Handles three cases. A null imdbMedia means the data is not loaded yet, so enrichItem is
     * requested and both fields are blanked. A value equal to ImdbMedia.empty() means it loaded
     * with nothing, so a dash is shown. Otherwise the rating and the vote count are shown, and
     * each falls back to a dash when null.
     */
    private fun MediaViewHolder.bindRating(movie: Medium, imdbMedia: ImdbMedia?) {
        if(imdbMedia == null || imdbMedia == ImdbMedia.empty()) {
            if(imdbMedia == ImdbMedia.empty()) {
                scoreView.text = "—"
                subtitleView?.text = ""
            }else {
                viewModel.enrichItem(movie)
                scoreView.text = ""
                subtitleView?.text = ""
            }
        }else{
            scoreView.text =
                imdbMedia.imdbRating?.let { String.format(Locale.getDefault(), "%.1f", it) } ?: "—"
            subtitleView?.text = imdbMedia.votes?.let { genreNames.format(it) } ?: "—"
        }
    }

    /**
     * PosterLoader receives a lambda that asks the view model for the poster; PosterLoader decides
     * whether and when that lambda is called.
     */
    private fun MediaViewHolder.bindPosters(
        movie: Medium,
        posters: List<AltUrlBuilder>?
    ) {
        PosterLoader.loadPosterImage(posterView, posters) {
            viewModel.fetchPoster(movie)
        }
    }

    /**
     * A rating of 0 shows the not-seen icon with empty text. Any other value shows the seen icon
     * and the number, so 8 shows "8".
     */
    private fun MediaViewHolder.bindEpisodeCount(
        movie: MediaItem
    ) {
        if(movie.rating == 0) {
            countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notseen, 0, 0, 0)
            countView.text = ""
        }else {
            countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_seen, 0, 0, 0)
            countView.text = String.format(Locale.getDefault(), "%d", movie.rating)
        }
    }

    /**
     * UNKNOWN is drawn the same as NOT_SEEN, and exactly one of the two buttons is visible in
     * every case.
     */
    private fun MediaViewHolder.bindSeenStatus(
        movie: MediaItem
    ) {
        when(movie.seenStatus) {
            SeenStatus.SEEN -> {
                markSeenButton.visibility = View.GONE
                markUnseenButton.visibility = View.VISIBLE
            }
            SeenStatus.NOT_SEEN -> {
                markSeenButton.visibility = View.VISIBLE
                markUnseenButton.visibility = View.GONE
            }
            SeenStatus.UNKNOWN -> {
                markSeenButton.visibility = View.VISIBLE
                markUnseenButton.visibility = View.GONE
            }
            
        }
    }

    private fun MediaViewHolder.bindTitle(movie: MediaItem) {
        val translation = movie.translation?.getOrNull()
        // Use translated title if available, otherwise use default title
        titleView.text = translation?.title ?: when(val mediaItem = movie.medium){
            is TitleDetails -> mediaItem.title
            is Show -> mediaItem.title
            else -> throwUnsupportedMedia(mediaItem)
        }
    }

    /**
     * Behaves like bindSeenStatus: UNKNOWN is drawn as NOT_IN_WATCHLIST, and only one of the two
     * watchlist buttons shows.
     */
    private fun MediaViewHolder.bindWatchlistStatus(
        movie: MediaItem
    ) {

        when(movie.watchlistStatus){
            WatchlistStatus.IN_WATCHLIST -> {
                addToWatchlistButton.visibility = View.GONE
                removeFromWatchlistButton.visibility = View.VISIBLE
            }
            WatchlistStatus.NOT_IN_WATCHLIST -> {
                addToWatchlistButton.visibility = View.VISIBLE
                removeFromWatchlistButton.visibility = View.GONE
            }
            WatchlistStatus.UNKNOWN -> {
                addToWatchlistButton.visibility = View.VISIBLE
                removeFromWatchlistButton.visibility = View.GONE
            }
        }
    }

    /**
     * Only a TitleDetails can supply a year, so Show rows always hide lengthView.
     */
    private fun MediaViewHolder.bindLength(
        movie: MediaItem
    ) {
        val year = (movie.medium as? TitleDetails)?.year
        if(year != null) {
            lengthView.visibility = View.VISIBLE
            lengthView.text = "$year"
        }else{
            lengthView.visibility = View.GONE

        }
    }

    /**
     * Returning Nothing lets a call to this stand as the else branch of the when expressions that
     * produce values.
     */
    private fun throwUnsupportedMedia(media: Medium): Nothing {
        throw UnsupportedOperationException("Unsupported media type ${media.javaClass}")
    }

    /**
     * Declared inner so it can reach getItem, viewModel and snackbar. Listeners are attached once
     * in init, and each handler looks up the item through bindingAdapterPosition at click time, so
     * a recycled holder acts on the item it currently shows.
     */
    inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: View = itemView.findViewById(R.id.container)
        val titleView: TextView = itemView.findViewById(R.id.item_title)
        val lengthView: TextView = itemView.findViewById(R.id.details_movie_length)
        val posterView: ImageView = itemView.findViewById(R.id.image)
        val ratingView: TextView = itemView.findViewById(R.id.item_rating)
        val genreView: TextView? = itemView.findViewById(R.id.item_genre)
        val scoreView: TextView = itemView.findViewById(R.id.item_score)
        val subtitleView: TextView? = itemView.findViewById(R.id.item_subtitle)
        val markSeenButton: View = itemView.findViewById(R.id.mark_seen_button)
        val markUnseenButton: View = itemView.findViewById(R.id.mark_unseen_button)
        val addToWatchlistButton: View = itemView.findViewById(R.id.add_to_watchlist_button)
        val removeFromWatchlistButton: View = itemView.findViewById(R.id.remove_from_watchlist_button)
        val countView: TextView = itemView.findViewById(R.id.item_count)

        init {
            container.setOnClickListener { view -> openDetails(view) }
            setupMarkSeenButton()
            setupMoreButton()
            setupAddToWatchlistButton()
            setupRemoveFromWatchlistButton()
            setupDetailsButton()
        }

        /**
         * bindingAdapterPosition is NO_POSITION while the holder is being removed or the adapter
         * has pending updates; such a click is dropped. The destructuring reads component1 of the
         * item and uses it as the Medium.
         */
        private fun openDetails(view: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val (media) = getItem(position)
            val intent  = when(media){
                is TitleDetails -> Intent(view.context, MovieActivity::class.java).putExtra("movie", media)
                is Show -> Intent(view.context, ShowActivity::class.java).putExtra("show", media)
                else -> throwUnsupportedMedia(media)
            }
            view.context.startActivity(intent)
        }

        /**
         * The pending mark is recorded before show(), so the list can reflect the pending state
         * while undo is offered. The real change happens in SeenSnackbarCallback when the Snackbar
         * is dismissed.
         */
        private fun showSeenSnackbar(medium: Medium) {
            snackbar = Snackbar.make(
                fragment.requireView(), R.string.undo_mark_as_seen_message,
                Snackbar.LENGTH_LONG
            )
            snackbar?.setAnchorView(fragmentView)
            snackbar?.setAction(R.string.undo) { view: View -> undoSeen(medium, view) }
            snackbar?.addCallback(SeenSnackbarCallback(medium))
            viewModel.markPendingUnwatch(medium)
            snackbar?.show()
        }

        /**
         * Only cancels the pending mark; the view argument is not used. Because the dismiss event
         * is then the action, the callback does not commit.
         */
        private fun undoSeen(medium: Medium, v: View?) {
            viewModel.cancelPendingUnwatch(medium)
        }

        /**
         * Mirrors showSeenSnackbar, but records a pending watchlist removal, and
         * UnseenSnackbarCallback commits it.
         */
        private fun showUnseenSnackbar(medium: Medium) {
            snackbar = Snackbar.make(
                fragment.requireView(), R.string.undo_mark_as_unseen_message,
                Snackbar.LENGTH_LONG
            )
            snackbar?.setAnchorView(fragmentView)
            snackbar?.setAction(R.string.undo) { view: View -> undoUnseen(medium, view) }
            snackbar?.addCallback(UnseenSnackbarCallback(medium))
            viewModel.markPendingWatchlistRemoval(medium)
            snackbar?.show()
        }

        private fun undoUnseen(medium: Medium, v: View?) {
            viewModel.cancelPendingWatchlistRemoval(medium)
        }

        private fun setupAddToWatchlistButton() {
            addToWatchlistButton.setOnClickListener { view -> onAddToWatchlistClick(view) }
        }

        private fun onAddToWatchlistClick(view: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val movie = getItem(position)
            viewModel.addToWatchlist(movie.medium)
        }

        private fun setupMarkSeenButton() {
            markSeenButton.setOnClickListener { view -> onMarkSeenClick(view) }
        }

        private fun onMarkSeenClick(view: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val movie = getItem(position)
            viewModel.markWatchlistAsSeen(movie.medium)
        }

        private fun setupMoreButton() {
            markUnseenButton.setOnClickListener { view -> onMoreClick(view) }
        }

        /**
         * Attached to markUnseenButton. It asks for confirmation with a message chosen by media
         * type; "yes" starts the seen-undo Snackbar and "no" does nothing. The item captured when
         * the dialog opened is used even if the list changes before confirmation.
         */
        private fun onMoreClick(view: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val movie = getItem(position)
            val messageRes = when(movie.medium){
                is TitleDetails -> R.string.remove_movie_dialog
                is Show -> R.string.remove_show_dialog
                else -> throwUnsupportedMedia(movie.medium)
            }
            AlertDialog.Builder(itemView.context)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ac_yes) { _, _ -> onRemoveDialogConfirm(movie) }
                .setNegativeButton(R.string.ac_no, null)
                .show()
        }

        private fun onRemoveDialogConfirm(movie: MediaItem) {
            showSeenSnackbar(movie.medium)
        }

        private fun setupDetailsButton() {
            countView.setOnClickListener { view -> onDetailsClick(view) }
        }

        /**
         * Attached to countView. It passes the item's current rating to the listener given to the
         * adapter's constructor.
         */
        private fun onDetailsClick(view: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val movie = getItem(position)
            onRateSelectedListener(movie.medium, movie.rating)
        }

        private fun setupRemoveFromWatchlistButton() {
            removeFromWatchlistButton.setOnClickListener { view -> onRemoveFromWatchlistClick(view) }
        }

        private fun onRemoveFromWatchlistClick(view: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val movie = getItem(position)
            showUnseenSnackbar(movie.medium)
        }

        /**
         * Calls unmarkWatched for every dismissal except one caused by pressing undo, including
         * timeout, swipe, a manual dismiss or being replaced by another Snackbar.
         */
        private inner class SeenSnackbarCallback(medium: Medium) :
            Snackbar.Callback() {
            private val medium: Medium
            override fun onDismissed(snackbar: Snackbar, event: Int) {
                if (event != DISMISS_EVENT_ACTION) {
                    viewModel.unmarkWatched(medium)
                }
            }

            init {
                this.medium = medium
            }
        }

        /**
         * Commits the watchlist removal on any dismissal other than the undo action, following the
         * same rule as SeenSnackbarCallback.
         */
        private inner class UnseenSnackbarCallback(medium: Medium) :
            Snackbar.Callback() {
            private val medium: Medium
            override fun onDismissed(snackbar: Snackbar, event: Int) {
                if (event != DISMISS_EVENT_ACTION) {
                    viewModel.removeFromWatchlist(medium)
                }
            }

            init {
                this.medium = medium
            }
        }
    }

    /**
     * Rows stand for the same entry when their medium values are equal, and they need rebinding
     * when the whole MediaItem differs by equals. DiffUtil asks for a payload only when both
     * conditions hold.
     */
    private class DiffCallback : DiffUtil.ItemCallback<MediaItem>() {

        override fun areItemsTheSame(oldItem: MediaItem,
                                     newItem: MediaItem): Boolean {
            return oldItem.medium == newItem.medium
        }

        override fun areContentsTheSame(oldItem: MediaItem,
                                        newItem: MediaItem): Boolean {
            return oldItem == newItem
        }

        /**
         * Builds one marker for each of six compared fields that differs. If only seenStatus and
         * translation change, the result is [SeenChange, TitleChange]. If none of these six
         * differ, null is returned and RecyclerView performs a full bind.
         */
        override fun getChangePayload(oldItem: MediaItem, newItem: MediaItem): Any? {
            val payloads: ArrayList<Any> = ArrayList()
            val imdbRatingChange = compareField(oldItem, newItem, MediaItem::imdbMedia, RatingChange)
            imdbRatingChange?.let(payloads::add)

            val genreChange = compareField(oldItem, newItem, MediaItem::posters, GenresChange)
            genreChange?.let(payloads::add)

            val seenChange = compareField(oldItem, newItem, MediaItem::seenStatus, SeenChange)
            seenChange?.let(payloads::add)

            val watchlistChange = compareField(oldItem, newItem, MediaItem::watchlistStatus, WatchlistChange)
            watchlistChange?.let(payloads::add)

            val episodeCountChange = compareField(oldItem, newItem, MediaItem::rating, CountChange)
            episodeCountChange?.let(payloads::add)

            val titleChange = compareField(oldItem, newItem, MediaItem::translation, TitleChange)
            titleChange?.let(payloads::add)

            return if (payloads.isEmpty()){
                null
            }else{
                payloads
            }
        }

        // Utility method to compare the field of 2 objects
        private fun <T> compareField(e1: MediaItem, e2: MediaItem, mapper: (MediaItem) -> T?, payload: Any): Any? {
            // Compares with equals, so two distinct but equal lists or values produce no marker.
            if (mapper(e1) != mapper(e2)){
                return payload
            }
            else{
                return null
            }
        }
    }

    /**
     * Marker singletons placed in payload lists. onBindViewHolder matches them by equality in its
     * when, and each one selects a single bind method.
     */
    object RatingChange

    object GenresChange

    object CountChange

    object SeenChange

    object WatchlistChange

    object TitleChange

    companion object {

        /**
         * Lives in the companion, so all adapter instances share one formatter for vote counts.
         */
        private val genreNames = CountFormatter()
        /**
         * DiffCallback holds no state, so one instance serves every adapter.
         */
        private val DIFF_CALLBACK = DiffCallback()

    }

}
