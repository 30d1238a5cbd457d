/*
 * Drives the premium purchase screen by turning billing results and server checks into calls on an
 * attached PremiumView. Billing results come from the BillingManager purchaseState flow collected
 * in init. handleBillingEvent maps each result to a PresenterEvent, and a visitor sends that event
 * to view methods. sendEvent holds events in a queue while no view is attached, and attach replays
 * them. A purchase starts at purchaseProduct, which checks the sign-in and the server ownership
 * status before it asks for the billing flow. destroy cancels the scope, which stops the
 * collection and any server checks still running.
 */
package premium

import androidx.lifecycle.Observer
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import greenbits.lorlavo.feature.premium.BillingManager
import app.model.ProductPrice
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.presenter.Presenter
import movies.PurchaseResult
import movies.RemoteDataSource
import premium.view.PremiumView
import premium.PremiumStatus

class PremiumPresenter(
    private val billingManager: BillingManager,
    private val firebaseAuth: FirebaseAuth,
    private val premiumStatusSaver: PremiumStatusSaver,
    private val lorlaVoApiService: RemoteDataSource
) : Presenter<PremiumView> {

    /**
     * Null before the first attach and after stop; sendEvent uses this to choose between
     * delivering an event now and queuing it.
     */
    private var view: PremiumView? = null

    // Events raised while no view is attached are replayed on attach.
    private val queuedEvents = mutableListOf<PresenterEvent>()

    private val job = Job()
    /**
     * MainScope runs launched coroutines on the main dispatcher under a SupervisorJob, so one
     * failed child does not cancel the others or the purchaseState collection.
     */
    private val scope = MainScope()
    private val purchaseListener = Observer<BillingManager.PurchaseResult> { result ->
        handleBillingEvent(result)
    }

    /**
     * Each handler uses safe calls on view. A coroutine can finish after stop has cleared the
     * view, so the calls do nothing in that case instead of throwing.
     */
    private val eventVisitor = object : PresenterEvent.EventVisitor {
        override fun onLoadFailed(event: PresenterEvent.LoadFailed) {
            view?.showLoadError()
        }

        override fun onLoading(event: PresenterEvent.Loading) {
            view?.showProgress()
        }

        override fun onCancelled(event: PresenterEvent.Cancelled) {
            view?.showRestoreError()
        }

        override fun onConnecting(event: PresenterEvent.Connecting) {
            view?.clearError()
        }

        override fun onAcknowledged(event: PresenterEvent.Acknowledged) {
            view?.hideProgress()
            view?.onPurchaseFinished()
        }

        override fun onPurchaseSucceeded(event: PresenterEvent.PurchaseSucceeded) {
            view?.hideProgress()
            view?.showPurchaseSuccess()
        }

        override fun onReconnecting(event: PresenterEvent.Reconnecting) {
            view?.showPremiumPromo()
        }

        override fun onPurchaseRequest(event: PresenterEvent.PurchaseRequest) {
            // The view is read inside the coroutine, so the purchase flow starts only if a view is
            // still attached when the coroutine runs.
            scope.launch {
                view?.let { view ->
                    billingManager.launchPurchaseFlow(view.requireActivity(), event.productToPurchase)
                }
            }
        }

        override fun onPurchaseFailed(event: PresenterEvent.PurchaseFailed) {
            view?.hideProgress()
            view?.showPurchaseError()
        }

        override fun onOwned(event: PresenterEvent.Owned) {
            view?.showPremiumFeatures()
        }
    }

    /**
     * The collection lasts until destroy. Each result is handled before clearPurchaseState is
     * called, and handleBillingEvent ignores null values.
     */
    init {
        scope.launch {
            billingManager.purchaseState.collect { result ->
                handleBillingEvent(result)
                billingManager.clearPurchaseState()
            }
        }
    }

    /**
     * After this, launches on the cancelled scope never run their bodies, so purchaseProduct and
     * billing results no longer reach the server or the view.
     */
    override fun destroy() {
        job.cancel()
        scope.cancel()
    }

    /**
     * Only detaches the view. Later events pile up in queuedEvents until the next attach.
     */
    override fun stop() {
        view = null
    }

    /**
     * Replays events in the order they were raised, then empties the queue. For example, if
     * Loading and then PurchaseFailed were queued, attach calls showProgress, then hideProgress
     * and showPurchaseError. A queued PurchaseRequest starts the billing flow at this point.
     */
    override fun attach(view: PremiumView) {
        this.view = view
        for (queuedEvent in queuedEvents) {
            queuedEvent.accept(eventVisitor)
        }
        queuedEvents.clear()
    }

    fun purchaseProduct(product: ProductPrice) {
        checkPremiumAndPurchase(product)
    }

    private fun emitConnecting() {
        sendEvent(PresenterEvent.Connecting())
    }

    /**
     * Each subclass forwards itself to the matching visitor method, so eventVisitor decides what
     * the view does for each kind of event.
     */
    private abstract class PresenterEvent {
        abstract fun accept(visitor: EventVisitor)

        interface EventVisitor {
            fun onPurchaseFailed(event: PurchaseFailed)
            fun onLoadFailed(event: LoadFailed)
            fun onOwned(event: Owned)
            fun onAcknowledged(event: Acknowledged)
            fun onPurchaseSucceeded(event: PurchaseSucceeded)
            fun onPurchaseRequest(event: PurchaseRequest)
            fun onCancelled(event: Cancelled)
            fun onReconnecting(event: Reconnecting)
            fun onConnecting(event: Connecting)
            fun onLoading(event: Loading)
        }

        class Reconnecting : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onReconnecting(this)
            }
        }

        class Connecting : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onConnecting(this)
            }
        }

        class Loading : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onLoading(this)
            }
        }

        class PurchaseRequest(val productToPurchase: ProductPrice) : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onPurchaseRequest(this)
            }
        }

        class Owned : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onOwned(this)
            }
        }

        class PurchaseSucceeded : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onPurchaseSucceeded(this)
            }
        }

        class PurchaseFailed : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onPurchaseFailed(this)
            }
        }

        class LoadFailed : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onLoadFailed(this)
            }
        }

        class Cancelled : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onCancelled(this)
            }
        }

        class Acknowledged : PresenterEvent() {
            override fun accept(visitor: EventVisitor) {
                visitor.onAcknowledged(this)
            }
        }
    }

    /**
     * FlowNotStarted clears the error, and UserCancelled shows the premium promo. CancelledOnError
     * shows the restore error. Successful and Pending both send the purchase to the server for
     * verification, but each reads the server answer differently.
     */
    private fun handleBillingEvent(event: BillingManager.PurchaseResult?) {
        when (event) {
            is BillingManager.PurchaseResult.FlowNotStarted -> {
                emitConnecting()
            }
            is BillingManager.PurchaseResult.Successful -> {
                onPurchaseCompleted(event.purchase)
            }
            is BillingManager.PurchaseResult.Pending -> {
                acknowledgePurchase(event.purchase)
            }
            is BillingManager.PurchaseResult.UserCancelled -> {
                emitReconnecting()
            }
            is BillingManager.PurchaseResult.CancelledOnError -> {
                emitCancelled()
            }
            null -> {}
        }
    }

    /**
     * Events run right away through the visitor when a view is attached. Otherwise they wait in
     * queuedEvents for attach.
     */
    private fun sendEvent(event: PresenterEvent) {
        if (view != null) {
            event.accept(eventVisitor)
        } else {
            queuedEvents.add(event)
        }
    }

    private fun emitCancelled() {
        sendEvent(PresenterEvent.Cancelled())
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // Throws NullPointerException if no user is signed in, before any coroutine starts.
        val user = firebaseAuth.currentUser!!
        scope.launch {
            try {
                // For a pending purchase, both Loading and Success count as success. Failure, or
                // any exception from the call, shows the purchase error.
                when (lorlaVoApiService.verifyPurchase(user.uid, purchase)) {
                    PurchaseResult.Loading,
                    PurchaseResult.Success -> {
                        sendEvent(PresenterEvent.PurchaseSucceeded())
                    }
                    PurchaseResult.Failure -> {
                        sendEvent(PresenterEvent.PurchaseFailed())
                    }
                }
            } catch (e: Exception) {
                sendEvent(PresenterEvent.PurchaseFailed())
            }
        }
    }

    private fun checkPremiumAndPurchase(product: ProductPrice) {
        // With no signed-in user, the code opens the login screen and launches nothing. If no view
        // is attached, the request is dropped because it does not go through sendEvent.
        val currentUser = firebaseAuth.currentUser
        if (currentUser == null) {
            view?.openLogin()
        } else {
            scope.launch {
                try {
                    val userStatus = lorlaVoApiService.fetchUserStatus(currentUser.uid)
                    // A null status counts as not owned, so the product goes on to the purchase
                    // request.
                    if (userStatus != null && userStatus.isOwned()) {
                        sendEvent(PresenterEvent.Owned())
                    } else {
                        sendEvent(PresenterEvent.PurchaseRequest(product))
                    }
                } catch (e: Exception) {
                    // Any error while fetching the status becomes a load error. No purchase
                    // request is sent in that case.
                    sendEvent(PresenterEvent.LoadFailed())
                }
            }
        }
    }

    private fun onPurchaseCompleted(purchase: Purchase) {
        val user = firebaseAuth.currentUser!!
        // The premium status is stored locally as soon as billing reports success, before the
        // server verification result is known.
        premiumStatusSaver.onPremiumStatus(PremiumStatus.PREMIUM)
        // Loading shows progress. Every outcome below then hides it again through Acknowledged or
        // PurchaseFailed.
        emitLoading()
        scope.launch {
            try {
                when (lorlaVoApiService.verifyPurchase(user.uid, purchase)) {
                    PurchaseResult.Success -> {
                        sendEvent(PresenterEvent.Acknowledged())
                    }
                    // Unlike in acknowledgePurchase, a Loading answer here counts as failure. Only
                    // Success leads to Acknowledged and onPurchaseFinished.
                    PurchaseResult.Loading -> {
                        sendEvent(PresenterEvent.PurchaseFailed())
                    }
                    PurchaseResult.Failure -> {
                        sendEvent(PresenterEvent.PurchaseFailed())
                    }
                }
            } catch (e: Exception) {
                sendEvent(PresenterEvent.PurchaseFailed())
            }
        }
    }

    private fun emitLoading() {
        sendEvent(PresenterEvent.Loading())
    }

    private fun emitReconnecting() {
        sendEvent(PresenterEvent.Reconnecting())
    }
}
