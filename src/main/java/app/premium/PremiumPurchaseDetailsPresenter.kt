/*
 * Fetches the signed-in user's purchase record from a remote source and shows one of three
 * outcomes on a view that may come and go: details, unsubscribed or error. If a view is attached
 * when the outcome is known, it is told at once; otherwise the outcome is kept in state and
 * replayed by attach. stop detaches the view, and destroy cancels the main-thread scope along with
 * any fetch still running.
 */
package app.premium

import purchases.PurchaseRecord
import app.premium.view.PremiumPurchaseDetailsView
import app.presenter.Presenter
import movies.RemoteDataSource
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PremiumPurchaseDetailsPresenter(private val auth: FirebaseAuth, private val lorlaVoApiService: RemoteDataSource) : Presenter<PremiumPurchaseDetailsView> {

    private val scope = MainScope()

    private abstract class State {

        class RetrievedSubscriptionDetails(val premiumPurchaseDetails: PurchaseRecord) : State()
        class Unsubscribed() : State()
        class Failed() : State()

    }

    private var view: PremiumPurchaseDetailsView? = null
    /**
     * Null until some outcome arrives while no view is attached; attach reads it but does not
     * clear it.
     */
    private var state: State? = null

    override fun destroy() {
        scope.cancel()
    }

    override fun stop() {
        view = null
    }

    override fun attach(view: PremiumPurchaseDetailsView) {
        this.view = view

        val state = this.state

        when {
            state is State.RetrievedSubscriptionDetails -> view.showDetails(state.premiumPurchaseDetails)
            state is State.Failed -> view.showError()
            state is State.Unsubscribed -> view.showUnsubscribed()
        }
    }

    fun refreshSubscription() {
        val user = auth.currentUser

        if (user != null) {

            // MainScope runs on the main thread, and the view is checked only after the fetch
            // returns, so the view attached at that moment decides where the outcome goes.
            scope.launch {
                try {
                    val details: PurchaseRecord? = lorlaVoApiService.fetchUserStatus(user.uid)

                    // A null record and one whose isOwned is false both count as unsubscribed.
                    if (details != null && details.isOwned()) {

                        when {
                            view != null -> view!!.showDetails(details)
                            else -> state = State.RetrievedSubscriptionDetails(details)
                        }


                    } else {
                        when {
                            view != null -> view!!.showUnsubscribed()
                            else -> state = State.Unsubscribed()
                        }

                    }

                } catch (exception: Exception) {
                    // Any exception from the fetch ends in the error outcome; nothing is retried.
                    when {
                        view != null -> view!!.showError()
                        else -> state = State.Failed()
                    }

                }
            }
        } else {

            // With no signed-in user no request is made and the user is treated as unsubscribed.
            when {
                view != null -> view!!.showUnsubscribed()
                else -> state = State.Unsubscribed()
            }

        }
    }
}
