/*
 * Checks the repository for a stored token and slug, and emits a UI event to a visitor view when
 * either is missing. Events raised while no view is attached are queued and replayed in order by
 * attach. stop detaches the view, so later events queue again.
 */
package app.auth.presenter

import app.trakt.TraktAuthRepository
import integrate.trakt.TraktEvent
import integrate.trakt.TraktEvent.TraktEventVisitor as TraktView
import app.presenter.Presenter

class TraktAuthPresenter(private val traktStoreRepository: TraktAuthRepository) :
    Presenter<TraktView> {


    private var view: TraktView? = null
    /**
     * Holds events raised while detached, in arrival order, until attach delivers them.
     */
    private val pendingActions = mutableListOf<TraktEvent>()

    // Delivers the event right away when a view is attached, otherwise queues it for attachView.
    private fun dispatch(event: TraktEvent) {
        val currentView = view
        if (currentView != null) {
            event.accept(currentView)
            return
        }
        pendingActions.add(event)
    }

    fun ensureAuthLoaded() {
        if (traktStoreRepository.getAccessToken() != null && traktStoreRepository.getSlug() != null) {
            return
        }
        dispatch(TraktEvent.ShowButtonEvent())
    }

    fun ensureAuthRefreshed() {
        if (traktStoreRepository.getAccessToken() != null && traktStoreRepository.getSlug() != null) {
            return
        }
        // User is not authenticated
        dispatch(TraktEvent.StartOAuthEvent())
    }


    override fun destroy() {
    }

    override fun attach(view: TraktView) {
        this.view = view
        for (action in pendingActions) {
            action.accept(view)
        }
        // Cleared after the replay, so a later attach does not deliver the same events twice.
        pendingActions.clear()
    }

    override fun stop() {
        view = null
    }
}
