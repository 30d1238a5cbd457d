/*
 * A one-way callback contract: the presenter pushes loading flags, seen, watchlist and hidden
 * status values, an Int rating and errors into the screen. No method returns anything, so the
 * implementing screen keeps whatever state it shows.
 */
package ui

import app.model.HiddenStatus
import app.model.SeenStatus
import app.model.WatchlistStatus

/**
 * What MovieDetailsPresenter tells the movie screen: the movie's seen, rating, watchlist and hidden
 * states on Trakt, the results of changing them, and their failures.
 */
interface MovieDetailsView {
    fun setLoading(loading: Boolean)
    fun showSeenStatus(seenStatus: SeenStatus)
    fun showSeenStatusChanged(seenStatus: SeenStatus)
    fun hideCompleted()
    fun unhideCompleted()
    fun resetSeen()
    fun play()
    fun showRating(rating: Int)
    fun showRatingChanged(rating: Int)
    fun showWatchlistStatus(watchlistStatus: WatchlistStatus)
    fun showWatchlistLoaded()
    fun showWatchlistAdded()
    fun showWatchlistMissing()
    fun resetState()
    fun showHiddenStatus(hiddenStatus: HiddenStatus)
    fun showHiddenStatusUpdated(hiddenStatus: HiddenStatus)
    fun showNotLoggedIn()
    fun showLoginPrompt()
    fun share()
    /**
     * The error methods differ in parameter type: showException, showWatchlistError and
     * showHiddenStatusError need an Exception, while showFailure and the seen, unseen and sync
     * ones accept any Throwable.
     */
    fun showException(error: Exception)
    fun showFailure(error: Throwable)
    fun showSeenFailure(error: Throwable)
    fun showUnseenFailure(error: Throwable)
    fun showSyncError(error: Throwable)
    fun showWatchlistError(error: Exception)
    fun showHiddenStatusError(error: Exception)
}
