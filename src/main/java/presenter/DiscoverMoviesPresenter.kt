/*
 * Presenter for the discover-movies form. Each setter writes straight into searchOptionsBuilder,
 * which the caller later reads to run the search. Genre changes also go into selectedGenres so the
 * view can show a summary. The view may be absent, since it is only held between attach and stop.
 * loadInitialState can run before attach; the first view that attaches is then shown the initial
 * state once.
 */
package presenter

import app.genre.Genre
import app.genre.GenresSearchMethod
import app.model.SearchOptions
import app.presenter.Presenter
import app.trakt.auth.TraktStore
import discover.DiscoverMoviesView
import genre.GenreItem

/**
 * Holds the discover-movies form's choices in a SearchOptions builder. Hiding what the user hid
 * on Trakt needs a Trakt account.
 */
class DiscoverMoviesPresenter(private val traktStore: TraktStore) : Presenter<DiscoverMoviesView> {
    /**
     * Null between stop and the next attach; every view call goes through ?. so a missing view is
     * skipped.
     */
    private var view: DiscoverMoviesView? = null
    /**
     * Kept in step with the builder's genres for display; insertion order keeps the summary
     * stable, and adding a genre twice is a no-op.
     */
    private val selectedGenres = LinkedHashSet<GenreItem>()
    /**
     * Set when the initial state is ready but not yet shown; cleared once a view has shown it.
     */
    private var initialStatePending = false

    val searchOptionsBuilder = SearchOptions.Builder()
    /**
     * Starts expanded; only expandGenres and collapseGenres change it.
     */
    var isGenresExpanded = true
        private set

    /**
     * Reads the token store on every access, so signing in or out is seen at once.
     */
    val traktAccount get() = traktStore.getTokenInfo()
    val fromYear: Int? get() = searchOptionsBuilder.fromYear
    val toYear: Int? get() = searchOptionsBuilder.toYear
    val minRating: Int get() = searchOptionsBuilder.minimumRating
    val maxRating: Int get() = searchOptionsBuilder.maximumRating
    val minRuntime: Int get() = searchOptionsBuilder.minimumRuntime
    val maxRuntime: Int get() = searchOptionsBuilder.maximumRuntime
    val genres: Set<GenreItem> get() = selectedGenres

    override fun attach(view: DiscoverMoviesView) {
        this.view = view
        // Replays the initial state to a view attaching after loadInitialState; a later re-attach
        // shows nothing, because the flag is already cleared.
        if (initialStatePending) showInitialState(view)
    }

    override fun stop() {
        view = null
    }

    override fun destroy() {}

    /** A fresh form starts with every genre chosen; the view hears of it once it is attached. */
    fun loadInitialState() {
        // Every genre except the "none" entry starts selected, so a fresh form is valid for
        // isSearchValid.
        for (genre in Genre.getAllExceptNone()) {
            selectedGenres.add(genre)
            searchOptionsBuilder.addGenre(genre)
        }
        // The flag is set before the view call, because showInitialState clears it; if no view is
        // attached the flag stays set and attach shows it later.
        initialStatePending = true
        view?.let(::showInitialState)
    }

    private fun showInitialState(view: DiscoverMoviesView) {
        initialStatePending = false
        view.showLoading()
        selectedGenres.forEach(view::checkGenre)
        // The empty view shows only when no Trakt account exists.
        if (traktAccount != null) view.hideEmptyView() else view.showEmptyView()
        view.showContent()
    }

    /** Asks for the Trakt sign-in when the box is ticked without an account. */
    fun setExcludeHidden(excludeHidden: Boolean) {
        // Ticking without an account unticks the box and asks for sign-in; the builder keeps its
        // old value.
        if (excludeHidden && traktAccount == null) {
            view?.setExcludeHiddenChecked(false)
            view?.onTraktLoginRequired()
            return
        }
        updateExcludeHidden(excludeHidden)
    }

    /**
     * Writes without the account check; for callers that already know an account exists, e.g.
     * after sign-in.
     */
    fun updateExcludeHidden(excludeHidden: Boolean) {
        searchOptionsBuilder.excludeHiddenMovies = excludeHidden
    }

    fun setFromYear(year: Int?) {
        searchOptionsBuilder.fromYear = year
    }

    fun setToYear(year: Int?) {
        searchOptionsBuilder.toYear = year
    }

    fun setGenresSearchMethod(method: GenresSearchMethod) {
        searchOptionsBuilder.genresSearchMethod = method
        showSummary()
    }

    fun setMinRating(rating: Int?) {
        // A cleared field means no lower bound: null becomes 0.
        searchOptionsBuilder.minimumRating = rating ?: 0
    }

    fun setMaxRating(rating: Int?) {
        // Null becomes 100, the upper end of the rating range.
        searchOptionsBuilder.maximumRating = rating ?: 100
    }

    fun setMinRuntime(runtime: Int?) {
        searchOptionsBuilder.minimumRuntime = runtime ?: 0
    }

    fun setMaxRuntime(runtime: Int?) {
        // Null becomes Int.MAX_VALUE, so no runtime is too long.
        searchOptionsBuilder.maximumRuntime = runtime ?: Int.MAX_VALUE
    }

    fun setNetflix(availableOnNetflix: Boolean) {
        searchOptionsBuilder.availableOnNetflix = availableOnNetflix
    }

    /**
     * Updates both the display set and the builder, so the summary and the search stay in
     * agreement.
     */
    fun addGenre(genre: GenreItem) {
        selectedGenres.add(genre)
        searchOptionsBuilder.addGenre(genre)
        showSummary()
    }

    fun removeGenre(genre: GenreItem) {
        selectedGenres.remove(genre)
        searchOptionsBuilder.removeGenre(genre)
        showSummary()
    }

    fun expandGenres() {
        isGenresExpanded = true
        showSummary()
    }

    fun collapseGenres() {
        isGenresExpanded = false
        showSummary()
    }

    /**
     * A search needs at least one genre; removing them all makes it invalid.
     */
    fun isSearchValid(): Boolean = !searchOptionsBuilder.isGenresEmpty()

    /**
     * Does nothing when no view is attached; the next change refreshes the summary.
     */
    private fun showSummary() {
        view?.showGenresSummary(selectedGenres)
    }
}
