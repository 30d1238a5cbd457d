/*
 * Presents a movie detail screen by calling repositories for hidden state, seen history, ratings
 * and the watchlist, and turning each outcome into a MovieEvent. Every event goes through
 * enqueueEvent: with a view attached it is dispatched at once through eventVisitor to view
 * methods, and otherwise it waits in pendingEvents until attach replays it. The seenStatusEvent
 * and ratingEvent fields hold the optimistic values of requests still running, so attach can send
 * them again to a new view. Coroutine work runs in one MainScope that destroy cancels, while stop
 * only detaches the view and leaves that work running.
 */
package app.movies3

import app.model.HiddenStatus
import app.model.SeenStatus
import app.model.TitleDetails
import app.model.WatchlistStatus
import app.model.toTraktResult
import app.lorlavo.support.ActionCallback
import app.lorlavo.support.ListCallback
import app.lorlavo.support.Result
import app.trakt.MovieListRepository
import app.trakt.RatingsSyncRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.WatchlistRepository
import ui.MovieDetailsView
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.presenter.Presenter
import movies.id.ItemRef
import oauth.OAuthToken

/**
 * The only use of traktStoreRepository is getAccessToken, and a null result is read as "not logged
 * in" throughout. The other four repositories carry out the actual reads and writes.
 */
class MovieDetailsPresenter(
    private val traktStoreRepository: TraktAuthRepository,
    private val ratingsRepository: RatingsSyncRepository,
    private val hiddenMoviesRepository: MovieListRepository,
    private val seenMoviesRepository: TraktSeenRepository,
    private val movieWatchlistRepository: WatchlistRepository,
) : Presenter<MovieDetailsView> {

    /**
     * MainScope runs launched blocks on the main dispatcher, so the field writes inside those
     * coroutines happen on the main thread.
     */
    private val scope = MainScope()
    /**
     * Holds events produced while view is null, kept in arrival order; attach dispatches them in
     * that order and then empties the list.
     */
    private val pendingEvents = mutableListOf<MovieEvent>()
    /**
     * Maps each event type to one or two view calls. Every method dereferences view with !!, so it
     * may only run while a view is attached; enqueueEvent and attach call accept only after
     * checking or setting view.
     */
    private val eventVisitor = object : MovieEvent.MovieEventVisitor {
        override fun visitException(event: MovieEvent.ExceptionEvent) {
            view!!.showException(event.error)
        }

        // Failure and completion handlers for seen, unseen, hide and unhide also call
        // setLoading(false), which ends the loading state that SeenChangedEvent(true) began.
        override fun visitUnseenFailed(event: MovieEvent.UnseenFailedEvent) {
            view!!.showUnseenFailure(event.error)
            view!!.setLoading(false)
        }

        override fun visitHiddenStatus(event: MovieEvent.HiddenStatusEvent) {
            view!!.showHiddenStatus(event.hiddenStatus)
        }

        override fun visitWatchlistLoaded(event: MovieEvent.WatchlistLoadedEvent) {
            view!!.showWatchlistLoaded()
        }

        override fun visitHiddenStatusUpdated(event: MovieEvent.HiddenStatusUpdatedEvent) {
            view!!.showHiddenStatusUpdated(event.hiddenStatus)
        }

        override fun visitPlay(event: MovieEvent.PlayEvent) {
            view!!.play()
        }

        override fun visitHideCompleted(event: MovieEvent.HideCompletedEvent) {
            view!!.hideCompleted()
            view!!.setLoading(false)
        }

        override fun visitNotLoggedIn(event: MovieEvent.NotLoggedInEvent) {
            view!!.showNotLoggedIn()
        }

        override fun visitRating(event: MovieEvent.RatingEvent) {
            view!!.showRating(event.rating)
            // A confirmed rating of 0 comes only from refreshRating after a rating is removed, so
            // loading ends here. A positive rating from rateMovie leaves loading on and ends it
            // with a separate SeenChangedEvent(false).
            if (event.rating == 0) {
                view!!.setLoading(false)
            }
        }

        override fun visitHiddenStatusError(event: MovieEvent.HiddenStatusErrorEvent) {
            view!!.showHiddenStatusError(event.error)
        }

        override fun visitWatchlistError(event: MovieEvent.WatchlistErrorEvent) {
            view!!.showWatchlistError(event.error)
        }

        override fun visitUnhideCompleted(event: MovieEvent.UnhideCompletedEvent) {
            view!!.unhideCompleted()
            view!!.setLoading(false)
        }

        override fun visitError(event: MovieEvent.ErrorEvent) {
            view!!.showFailure(event.error)
        }

        override fun visitSeenStatus(event: MovieEvent.SeenStatusEvent) {
            view!!.showSeenStatus(event.seenStatus)
        }

        override fun visitSeenFailed(event: MovieEvent.SeenFailedEvent) {
            view!!.showSeenFailure(event.error)
            view!!.setLoading(false)
        }

        override fun visitReset(event: MovieEvent.ResetEvent) {
            view!!.resetState()
        }

        override fun visitShare(event: MovieEvent.ShareEvent) {
            view!!.share()
        }

        override fun visitWatchlistAdded(event: MovieEvent.WatchlistAddedEvent) {
            view!!.showWatchlistAdded()
        }

        override fun visitSeenReset(event: MovieEvent.SeenResetEvent) {
            view!!.resetSeen()
            view!!.setLoading(false)
        }

        override fun visitWatchlistStatus(event: MovieEvent.WatchlistStatusEvent) {
            view!!.showWatchlistStatus(event.watchlistStatus)
        }

        override fun visitRatingChanged(event: MovieEvent.RatingChangedEvent) {
            view!!.showRatingChanged(event.rating)
        }

        override fun visitSyncError(event: MovieEvent.SyncErrorEvent) {
            view!!.showSyncError(event.error)
        }

        // The seen flag is passed straight to setLoading. true is sent before seen and rating
        // requests, and false after a successful rating.
        override fun visitSeenChanged(event: MovieEvent.SeenChangedEvent) {
            view!!.setLoading(event.seen)
        }

        override fun visitSeenStatusChanged(event: MovieEvent.SeenStatusChangedEvent) {
            view!!.showSeenStatusChanged(event.newSeenStatus)
        }

        override fun visitWatchlistMissing(event: MovieEvent.WatchlistMissingEvent) {
            view!!.showWatchlistMissing()
        }
    }
    /**
     * Null before the first attach and after stop; enqueueEvent uses this to choose between
     * dispatching and queueing.
     */
    private var view: MovieDetailsView? = null
    /**
     * True only from the start of a hide or unhide call until its callback runs; read through
     * isBusy.
     */
    private var busy = false
    /**
     * Optimistic seen state of a running markSeenAt or markUnseen; a result branch resets it to
     * null, and flushPendingEvents sends it again while it is set.
     */
    private var seenStatusEvent: MovieEvent.SeenStatusChangedEvent? = null
    /**
     * Optimistic rating of a running rateMovie or refreshRating, set by setRating and reset by the
     * result branches.
     */
    private var ratingEvent: MovieEvent.RatingChangedEvent? = null

    /**
     * Calls addToWatchlist on hiddenMoviesRepository with the token, which must be non-null
     * because of the !!. Callers pass a token they have already checked. busy is cleared before
     * the event is enqueued, so a view that reads isBusy while the event is dispatched sees false.
     */
    private fun hideMovie(
        hiddenStatusCheckToken: OAuthToken?,
        movie: TitleDetails
    ) {
        busy = true
        hiddenMoviesRepository.addToWatchlist(
            hiddenStatusCheckToken!!, movie, object : ActionCallback {
                override fun onError(error: Exception) {
                    busy = false
                    enqueueError(error)
                }

                override fun onSuccess() {
                    busy = false
                    enqueueHiddenStatus(HiddenStatus.HIDDEN)
                }
            })
    }

    /**
     * Stores the SEEN event before sending it so that flushPendingEvents can send it again to a
     * view that attaches before the request finishes.
     */
    private fun markSeen() {
        seenStatusEvent = MovieEvent.SeenStatusChangedEvent(SeenStatus.SEEN)
        enqueueEvent(seenStatusEvent!!)
        enqueueEvent(MovieEvent.SeenChangedEvent(true))
    }

    /**
     * Inside one coroutine, runs markSeen first so the optimistic state and loading are shown,
     * then suspends on markAsSeen. A null time is replaced by ZonedDateTime.now() at the moment
     * the call runs. All three result branches clear seenStatusEvent and send an event whose
     * visitor also turns loading off.
     */
    private fun runWithWatchedDate(
        movie: TitleDetails,
        movieWatchedTime: ZonedDateTime?,
        markSeen: () -> Unit
    ) {
        scope.launch {
            markSeen()
            when (val seenAtResult = seenMoviesRepository.markAsSeen(movie, movieWatchedTime ?: ZonedDateTime.now())) {
                is Result.Success -> {
                    seenStatusEvent = null
                    enqueueEvent(MovieEvent.HideCompletedEvent())
                }

                is Result.Error -> {
                    seenStatusEvent = null
                    enqueueEvent(MovieEvent.UnseenFailedEvent(seenAtResult.error))
                }

                is Result.Loading -> {
                    seenStatusEvent = null
                    enqueueEvent(MovieEvent.SeenResetEvent())
                }
            }
        }
    }

    fun isBusy(): Boolean {
        return busy
    }

    /**
     * Passes markSeen as the lambda, so the optimistic SEEN events are sent from inside the
     * launched coroutine, not before launch returns.
     */
    fun markSeenAt(movie: TitleDetails, movieWatchedTime: ZonedDateTime?) {
        runWithWatchedDate(movie, movieWatchedTime) { markSeen() }
    }

    /**
     * Follows the markSeenAt steps with NOT_SEEN and removeFromSeen. A Loading result does
     * nothing, so seenStatusEvent stays set, loading stays on, and the next attach sends the
     * NOT_SEEN event again.
     */
    fun markUnseen(movie: TitleDetails) {
        scope.launch {
            seenStatusEvent = MovieEvent.SeenStatusChangedEvent(SeenStatus.NOT_SEEN)
            enqueueEvent(seenStatusEvent!!)
            enqueueEvent(MovieEvent.SeenChangedEvent(true))
            when (val result = seenMoviesRepository.removeFromSeen(movie)) {
                is Result.Success -> {
                    seenStatusEvent = null
                    enqueueEvent(MovieEvent.UnhideCompletedEvent())
                }

                is Result.Error -> {
                    seenStatusEvent = null
                    enqueueEvent(MovieEvent.UnseenFailedEvent(result.error))
                }

                is Result.Loading -> {

                }
            }
        }
    }

    /**
     * Does nothing when both ratings are equal. Example: 3 to 3 sends nothing; 3 to 0 removes the
     * rating through refreshRating; 0 to 7 submits 7 through rateMovie. ratingEvent is set before
     * the coroutine starts, so it is already in place when this call returns.
     */
    fun setRating(movie: TitleDetails, currentRating: Int, newRating: Int) {
        if (currentRating != newRating) {
            enqueueEvent(MovieEvent.SeenChangedEvent(true))
            ratingEvent = MovieEvent.RatingChangedEvent(newRating)
            enqueueEvent(ratingEvent!!)
            if (newRating > 0) {
                rateMovie(movie, newRating)
            } else {
                refreshRating(movie.traktId)
            }
        }
    }

    /**
     * The outcome depends only on whether an access token exists. Without one, SeenResetEvent
     * resets the seen display and ends loading.
     */
    fun onPlayPressed() {
        if (traktStoreRepository.getAccessToken() != null) {
            enqueueEvent(MovieEvent.PlayEvent())
        } else {
            enqueueEvent(MovieEvent.SeenResetEvent())
        }
    }

    /**
     * view must be set before the replay because every visitor method dereferences it. The queued
     * events are replayed and cleared first, and then flushPendingEvents dispatches the optimistic
     * states directly, since view is now non-null.
     */
    override fun attach(view: MovieDetailsView) {
        this.view = view
        pendingEvents.forEach { it.accept(eventVisitor) }
        pendingEvents.clear()
        flushPendingEvents()
    }

    /**
     * Without a token this calls the view directly instead of using enqueueEvent, so it needs an
     * attached view or the !! throws.
     */
    fun onWatchPressed() {
        if (traktStoreRepository.getAccessToken() != null) {
            enqueueEvent(MovieEvent.ShareEvent())
        } else {
            view!!.showLoginPrompt()
        }
    }

    // Re-sends the state of still running seen/rating updates to a newly attached view.
    private fun flushPendingEvents() {
        // Loading is switched on before each state is sent again, so the new view shows both the
        // in-progress indicator and the optimistic value.
        if (seenStatusEvent != null) {
            enqueueEvent(MovieEvent.SeenChangedEvent(true))
            enqueueEvent(seenStatusEvent!!)
        }
        if (ratingEvent != null) {
            enqueueEvent(MovieEvent.SeenChangedEvent(true))
            enqueueEvent(ratingEvent!!)
        }
    }

    /**
     * Removes the rating by sending a one-element list holding the given id to removeRatings.
     * Success sends a confirmed rating of 0, which ends loading in visitRating, and an error sends
     * SeenFailedEvent, which also ends loading. A Loading result leaves ratingEvent set.
     */
    private fun refreshRating(item: ItemRef): Job {
        return scope.launch {
            when (val result = ratingsRepository.removeRatings(listOf(item))) {
                is Result.Success -> {
                    ratingEvent = null
                    enqueueEvent(MovieEvent.RatingEvent(0))
                }

                is Result.Error -> {
                    ratingEvent = null
                    enqueueEvent(MovieEvent.SeenFailedEvent(result.error))
                }

                is Result.Loading -> {

                }
            }
        }
    }

    /**
     * Mirrors hideMovie, but calls removeFromWatchlist and reports NOT_HIDDEN on success.
     */
    private fun unhideMovie(
        hiddenStatusCheckToken: OAuthToken?,
        movie: TitleDetails
    ) {
        busy = true
        hiddenMoviesRepository.removeFromWatchlist(
            hiddenStatusCheckToken!!, movie, object : ActionCallback {
                override fun onError(error: Exception) {
                    busy = false
                    enqueueError(error)
                }

                override fun onSuccess() {
                    busy = false
                    enqueueHiddenStatus(HiddenStatus.NOT_HIDDEN)
                }
            })
    }

    /**
     * After a successful submit, sends the confirmed value, then ends loading. If a token exists
     * it also looks up the seen status and sends PlayEvent only when the result is NOT_SEEN. A
     * failed lookup is sent as ExceptionEvent after the rating has already been shown.
     */
    private fun rateMovie(movie: TitleDetails, value: Int): Job {
        return scope.launch {
            when (val result = ratingsRepository.submitRating(movie, value)) {
                is Result.Success -> {
                    ratingEvent = null
                    enqueueEvent(MovieEvent.RatingEvent(value))
                    enqueueEvent(MovieEvent.SeenChangedEvent(false))
                    // Without a token the coroutine ends here, once the rating has been confirmed
                    // and loading has ended.
                    val token = traktStoreRepository.getAccessToken() ?: return@launch
                    val seenStatusResult =
                        seenMoviesRepository.getSeenStatus(token, movie)
                    if (seenStatusResult.isSuccess) {
                        val seenStatus = seenStatusResult.getOrThrow()
                        if (seenStatus == SeenStatus.NOT_SEEN) {
                            enqueueEvent(MovieEvent.PlayEvent())
                        }
                    } else {
                        enqueueEvent(MovieEvent.ExceptionEvent(seenStatusResult.exceptionOrNull() as Exception))
                    }
                }

                is Result.Error -> {
                    ratingEvent = null
                    enqueueEvent(MovieEvent.SeenFailedEvent(result.error))
                }

                is Result.Loading -> {

                }
            }
        }
    }

    private fun enqueueError(error: Throwable) {
        enqueueEvent(MovieEvent.ErrorEvent(error))
    }

    /**
     * The single path for every event: dispatch it now through the visitor when a view is
     * attached, or append it to pendingEvents for attach to replay.
     */
    private fun enqueueEvent(event: MovieEvent) {
        view?.let {
            event.accept(eventVisitor)
        } ?: run {
            pendingEvents.add(event)
        }
    }

    private fun enqueueHiddenStatus(hiddenStatus: HiddenStatus) {
        enqueueEvent(MovieEvent.HiddenStatusEvent(hiddenStatus))
    }

    /**
     * Calls addMovie on the watchlist repository and converts the outcome with toTraktResult.
     * Success sends WatchlistLoadedEvent, Loading sends WatchlistMissingEvent, and Error sends
     * SyncErrorEvent. The returned Job lets callers join or cancel the work.
     */
    fun checkWatchlist(movie: TitleDetails): Job {
        return scope.launch {
            when (val result = movieWatchlistRepository.addMovie(movie).toTraktResult()) {
                is Result.Success -> {
                    enqueueEvent(MovieEvent.WatchlistLoadedEvent())
                }

                is Result.Loading -> {
                    enqueueEvent(MovieEvent.WatchlistMissingEvent())
                }

                is Result.Error -> {
                    enqueueEvent(MovieEvent.SyncErrorEvent(result.error))
                }
            }
        }
    }

    /**
     * Reads the token twice, the second time for the call itself. The movie is unhidden only when
     * isHidden reports HIDDEN; any other status sends no event, and lookup failures become
     * ErrorEvent.
     */
    fun checkHiddenStatus(movie: TitleDetails) {
        if (traktStoreRepository.getAccessToken() != null) {
            val token = traktStoreRepository.getAccessToken()
            hiddenMoviesRepository.isHidden(
                token!!,
                movie,
                object : ListCallback<HiddenStatus> {
                    override fun onError(error: Exception) {
                        enqueueError(error)
                    }

                    override fun onSuccess(value: HiddenStatus) {
                        if (value == HiddenStatus.HIDDEN) {
                            unhideMovie(token, movie)
                        }
                    }
                }
            )
        } else {
            enqueueEvent(MovieEvent.NotLoggedInEvent())
        }
    }

    /**
     * Calls removeMovie on the watchlist repository. Success sends ResetEvent, Loading sends
     * WatchlistAddedEvent, and Error sends SyncErrorEvent.
     */
    fun addToWatchlist(movie: TitleDetails): Job {
        return scope.launch {
            when (val result = movieWatchlistRepository.removeMovie(movie).toTraktResult()) {
                is Result.Success -> {
                    enqueueEvent(MovieEvent.ResetEvent())
                }

                is Result.Error -> {
                    enqueueEvent(MovieEvent.SyncErrorEvent(result.error))
                }

                is Result.Loading -> {
                    enqueueEvent(MovieEvent.WatchlistAddedEvent())
                }
            }
        }
    }

    /**
     * Only reports the hidden status and changes nothing. Without a token it reports UNKNOWN
     * instead of NotLoggedInEvent, and lookup failures use HiddenStatusErrorEvent rather than
     * ErrorEvent.
     */
    fun loadHiddenStatus(movie: TitleDetails) {
        if (traktStoreRepository.getAccessToken() != null) {
            val token = traktStoreRepository.getAccessToken()
            hiddenMoviesRepository.isHidden(token!!, movie, object : ListCallback<HiddenStatus> {
                override fun onSuccess(value: HiddenStatus) {
                    enqueueEvent(MovieEvent.HiddenStatusUpdatedEvent(value))
                }

                override fun onError(error: Exception) {
                    enqueueEvent(MovieEvent.HiddenStatusErrorEvent(error))
                }
            })
        } else {
            enqueueEvent(MovieEvent.HiddenStatusUpdatedEvent(HiddenStatus.UNKNOWN))
        }
    }

    /**
     * Without a token nothing is launched and no event is sent. Otherwise the seen-status result
     * is sent as SeenStatusEvent on success or ExceptionEvent on failure.
     */
    fun loadSeenStatus(movie: TitleDetails) {
        val token = traktStoreRepository.getAccessToken()
        token?.let {
            scope.launch {
                val seenStatusResult =
                    seenMoviesRepository.getSeenStatus(token, movie)
                if (seenStatusResult.isSuccess) {
                    val seenStatus = seenStatusResult.getOrThrow()
                    enqueueEvent(MovieEvent.SeenStatusEvent(seenStatus))
                } else {
                    enqueueEvent(MovieEvent.ExceptionEvent(seenStatusResult.exceptionOrNull() as Exception))
                }
            }
        }
    }

    /**
     * After cancel, new launches on this scope do not run their bodies. Callback-based repository
     * calls such as isHidden and checkWatchlistStatus are not tied to the scope.
     */
    override fun destroy() {
        scope.cancel()
    }

    /**
     * Running coroutines keep going after this, and the events they produce collect in
     * pendingEvents until the next attach.
     */
    override fun stop() {
        view = null
    }

    /**
     * Unlike the hidden and seen loaders, this runs without checking for an access token.
     */
    fun loadWatchlistStatus(movie: TitleDetails) {
        movieWatchlistRepository.checkWatchlistStatus(movie, object : ListCallback<WatchlistStatus> {
                override fun onSuccess(value: WatchlistStatus) {
                    enqueueEvent(MovieEvent.WatchlistStatusEvent(value))
                }

                override fun onError(error: Exception) {
                    enqueueEvent(MovieEvent.WatchlistErrorEvent(error))
                }
            })
    }

    /**
     * The reverse of checkHiddenStatus: the movie is hidden only when isHidden reports NOT_HIDDEN.
     * HIDDEN or any other status sends no event.
     */
    fun restoreMovie(movie: TitleDetails) {
        if (traktStoreRepository.getAccessToken() != null) {
            val token = traktStoreRepository.getAccessToken()
            hiddenMoviesRepository.isHidden(
                token!!,
                movie,
                object : ListCallback<HiddenStatus> {
                    override fun onError(error: Exception) {
                        enqueueError(error)
                    }

                    override fun onSuccess(value: HiddenStatus) {
                        if (value == HiddenStatus.NOT_HIDDEN) {
                            hideMovie(token, movie)
                        }
                    }
                }
            )
        } else {
            enqueueEvent(MovieEvent.NotLoggedInEvent())
        }
    }

    /**
     * Each event class implements accept by calling the one visitor method that matches its class,
     * so adding an event means adding a MovieEventVisitor method and implementing it in
     * eventVisitor. The events are plain classes without value equality.
     */
    sealed interface MovieEvent {
        fun accept(visitor: MovieEventVisitor)

        class NotLoggedInEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitNotLoggedIn(this)
            }

        }

        class SyncErrorEvent(val error: Throwable) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitSyncError(this)
            }
        }

        class ErrorEvent(val error: Throwable) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitError(this)
            }
        }

        class HiddenStatusEvent(val hiddenStatus: HiddenStatus) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitHiddenStatus(this)
            }
        }

        class SeenStatusEvent(val seenStatus: SeenStatus) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitSeenStatus(this)
            }
        }

        class SeenStatusChangedEvent(val newSeenStatus: SeenStatus) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitSeenStatusChanged(this)
            }
        }

        class PlayEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitPlay(this)
            }
        }

        class SeenFailedEvent(val error: Throwable) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitSeenFailed(this)
            }
        }

        class UnseenFailedEvent(val error: Throwable) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitUnseenFailed(this)
            }
        }

        class HideCompletedEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitHideCompleted(this)
            }
        }

        class UnhideCompletedEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitUnhideCompleted(this)
            }
        }

        /**
         * Carries a rating confirmed by the repository; 0 means the rating was removed.
         */
        class RatingEvent(val rating: Int) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitRating(this)
            }
        }

        /**
         * Carries the optimistic rating that setRating sends before the request finishes.
         */
        class RatingChangedEvent(val rating: Int) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitRatingChanged(this)
            }
        }

        class ExceptionEvent(val error: Exception) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitException(this)
            }
        }

        class ResetEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitReset(this)
            }
        }

        class ShareEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitShare(this)
            }
        }

        class WatchlistStatusEvent(val watchlistStatus: WatchlistStatus) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitWatchlistStatus(this)
            }
        }

        class WatchlistLoadedEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitWatchlistLoaded(this)
            }
        }

        class WatchlistMissingEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitWatchlistMissing(this)
            }
        }

        class WatchlistErrorEvent(val error: Exception) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitWatchlistError(this)
            }
        }

        class WatchlistAddedEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitWatchlistAdded(this)
            }
        }

        /**
         * The flag is used only as the loading indicator's on/off value.
         */
        class SeenChangedEvent(val seen: Boolean) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitSeenChanged(this)
            }
        }

        class SeenResetEvent : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitSeenReset(this)
            }
        }

        class HiddenStatusErrorEvent(val error: Exception) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitHiddenStatusError(this)
            }
        }

        class HiddenStatusUpdatedEvent(val hiddenStatus: HiddenStatus) : MovieEvent {
            override fun accept(visitor: MovieEventVisitor) {
                visitor.visitHiddenStatusUpdated(this)
            }
        }

        /**
         * Contains one method for each MovieEvent class, 25 in all; eventVisitor is the only
         * implementation shown.
         */
        interface MovieEventVisitor {
            fun visitException(event: ExceptionEvent)
            fun visitUnseenFailed(event: UnseenFailedEvent)
            fun visitHiddenStatus(event: HiddenStatusEvent)
            fun visitWatchlistLoaded(event: WatchlistLoadedEvent)
            fun visitHiddenStatusUpdated(event: HiddenStatusUpdatedEvent)
            fun visitPlay(event: PlayEvent)
            fun visitHideCompleted(event: HideCompletedEvent)
            fun visitNotLoggedIn(event: NotLoggedInEvent)
            fun visitRating(event: RatingEvent)
            fun visitHiddenStatusError(event: HiddenStatusErrorEvent)
            fun visitWatchlistError(event: WatchlistErrorEvent)
            fun visitUnhideCompleted(event: UnhideCompletedEvent)
            fun visitError(event: ErrorEvent)
            fun visitSeenStatus(event: SeenStatusEvent)
            fun visitSeenFailed(event: SeenFailedEvent)
            fun visitReset(event: ResetEvent)
            fun visitShare(event: ShareEvent)
            fun visitWatchlistAdded(event: WatchlistAddedEvent)
            fun visitSeenReset(event: SeenResetEvent)
            fun visitWatchlistStatus(event: WatchlistStatusEvent)
            fun visitRatingChanged(event: RatingChangedEvent)
            fun visitSyncError(event: SyncErrorEvent)
            fun visitSeenChanged(event: SeenChangedEvent)
            fun visitSeenStatusChanged(event: SeenStatusChangedEvent)
            fun visitWatchlistMissing(event: WatchlistMissingEvent)
        }
    }
}
