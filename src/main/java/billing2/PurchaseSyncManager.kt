/*
 * Reconciles the signed-in user's purchase record from the server with the purchase the billing
 * client reports on the device, and reports the outcome to one listener as premium or not premium.
 * syncPurchases checks for a current user, then in a main-scope coroutine fetches the server
 * record and the local purchase and hands both to processPurchase. processPurchase chooses the
 * outcome and may consume the local purchase token. If no listener is set, outcomes are silently
 * dropped.
 */
package billing2

import purchases.PurchaseRecord
import movies.PurchaseResult
import movies.RemoteDataSource
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import greenbits.lorlavo.feature.premium.BillingManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import purchases.PurchaseStateListener

class PurchaseSyncManager(
    private val auth: FirebaseAuth,
    private val billingManager: BillingManager,
    private val lorlaVoApiService: RemoteDataSource
) {
    private var listener: PurchaseStateListener? = null

    private val scope = MainScope()

    fun setListener(listener: PurchaseStateListener) {
        this.listener = listener
    }

    fun syncPurchases() {
        val firebaseUser = auth.currentUser
        if (firebaseUser == null) {
            notifyFailure()
            return
        }

        // Using a coroutine to handle the suspend function call
        scope.launch {
            // A failure in either fetch, including a failed result from queryPurchase through
            // getOrThrow, leaves the listener uncalled, unlike the signed-out path, which reports
            // not premium.
            try {
                val purchaseRecord = lorlaVoApiService.fetchUserStatus(firebaseUser.uid);
                val localPurchase = billingManager.queryPurchase().getOrThrow()

                processPurchase(firebaseUser, purchaseRecord, localPurchase)
            } catch (e: Exception) {
                // Errors while loading the purchase state are ignored
            }
        }
    }

    private suspend fun processPurchase(
        firebaseUser: FirebaseUser,
        purchaseRecord: PurchaseRecord?,
        localPurchase: Purchase?
    ) {
        // A consumed server record counts as premium whatever the device reports.
        if (purchaseRecord?.isConsumed == true) {
            notifySuccess()
            return
        }
        // Same token on both sides: a canceled record also consumes the local token, and both
        // cases report not premium; checkNotNull cannot fail here because a match needs a non-null
        // local purchase.
        if (this.isMatchingPurchase(purchaseRecord, localPurchase)) {
            if (purchaseRecord?.purchaseState == PurchaseRecord.PurchaseState.CANCELED) {
                billingManager.consumePurchase(checkNotNull(localPurchase).purchaseToken)
            }
            notifyFailure()
            return
        }
        // Nothing matched and no local purchase exists, so there is nothing to verify.
        if (localPurchase == null) {
            notifyFailure()
            return
        }

        try {
            // The server verifies the local purchase: Failure consumes its token, Loading counts
            // as not premium, and a thrown exception also reports not premium.
            when (lorlaVoApiService.verifyPurchase(firebaseUser.uid, localPurchase)) {
                is PurchaseResult.Success -> notifySuccess()
                is PurchaseResult.Loading -> notifyFailure()
                is PurchaseResult.Failure -> {
                    billingManager.consumePurchase(localPurchase.purchaseToken)
                    notifyFailure()
                }
            }
        } catch (e: Exception) {
            notifyFailure()
        }
    }

    private fun notifyFailure() {
        listener?.onNotPremium()
    }

    private fun notifySuccess() {
        listener?.onPremium()
    }

    /**
     * True only when both are non-null, the record is not consumed and the purchase tokens are
     * equal.
     */
    private fun isMatchingPurchase(p: PurchaseRecord?, l: Purchase?): Boolean {
        return p != null && !p.isConsumed && l != null && p.purchaseToken == l.purchaseToken
    }
}
