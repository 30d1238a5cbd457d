/*
 * Fetches OMDb details for a movie and passes them to a view that can attach and detach at any
 * time. Each result is wrapped as a success or error action. runOrQueue dispatches an action
 * through the visitor right away when a view is bound; otherwise it keeps the action in
 * pendingActions until attach replays the queue in arrival order. Premium status changes toggle
 * the ad banner. Fetches run on MainScope, so their results reach the queue on the main thread,
 * and destroy cancels any fetch still in flight.
 */
package app.movie

import app.di.PremiumStatusListener
import app.model.ImdbMedia
import app.model.TitleDetails
import app.movie2.MovieOverviewView
import app.omdb.data.OmdbRepository
import premium.PremiumStatus
import app.presenter.Presenter
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MoviePresenter constructor(private val omdbApiService: OmdbRepository) : Presenter<MovieOverviewView>,
    PremiumStatusListener {

    private var view: MovieOverviewView? = null
    private var premiumStatus: PremiumStatus? = null
    private val scope = MainScope()
    private val pendingActions = mutableListOf<PresenterAction>()
    private val eventListener = object : PresenterAction.ActionVisitor {
        override fun visitSuccess(event: PresenterAction.SuccessAction) {
            view!!.showDetails(event.result)
        }

        override fun visitFailure(event: PresenterAction.ErrorAction) {
            view!!.showError(event.error)
        }
    }

    /**
     * view!! means this call must arrive between attach and stop, because unlike load results it
     * is not queued.
     */
    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        when (premiumStatus) {
            PremiumStatus.NOT_PREMIUM -> {
                view!!.hideAd()
                view!!.loadAd()
            }
            PremiumStatus.PREMIUM -> {
                view!!.hideAd()
            }
            else -> {}
        }
        // NOT_PREMIUM and PREMIUM both hide ads. Only NOT_PREMIUM then loads the banner again.
        this.premiumStatus = premiumStatus
    }

    override fun destroy() {
        scope.cancel()
    }

    /**
     * stop only drops the view. Fetches still running carry on, and their results are queued for
     * the next attach.
     */
    override fun stop() {
        view = null
    }

    override fun attach(view: MovieOverviewView) {
        bindView(view)
    }

    fun loadMovie(movie: TitleDetails) {
        val imdbId = movie.imdbId
        // Without an IMDb id there is nothing to fetch, so a success with a null result is
        // dispatched at once.
        if (imdbId != null) {
            scope.launch {
                try {
                    runOrQueue(PresenterAction.SuccessAction(omdbApiService.fetchById(imdbId)))
                } catch (e: Exception) {
                    runOrQueue(PresenterAction.ErrorAction(e))
                }
            }
        } else runOrQueue(PresenterAction.SuccessAction(null))
    }

    private fun bindView(view: MovieOverviewView) {
        this.view = view
        // Queued actions are replayed in the order they arrived, so the view sees every result
        // that finished while it was detached.
        pendingActions.forEach { action -> action.accept(eventListener) }
        pendingActions.clear()
    }

    // Actions that arrive while no view is attached are replayed once one is bound.
    private fun runOrQueue(action: PresenterAction) {
        if (view != null) action.accept(eventListener) else pendingActions.add(action)
    }

    private sealed interface PresenterAction {

        class SuccessAction(val result: ImdbMedia?) : PresenterAction {

            override fun accept(visitor: ActionVisitor) {
                visitor.visitSuccess(this)
            }
        }

        class ErrorAction(val error: Throwable) : PresenterAction {

            override fun accept(visitor: ActionVisitor) {
                visitor.visitFailure(this)
            }
        }

        fun accept(visitor: ActionVisitor)

        interface ActionVisitor {
            fun visitSuccess(event: SuccessAction)

            fun visitFailure(event: ErrorAction)
        }
    }
}
