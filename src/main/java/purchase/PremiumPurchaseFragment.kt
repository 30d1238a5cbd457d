/*
 * A dialog showing the signed-in user's premium purchase. The presenter is made from Firebase auth
 * and the movie service, and a refresh starts in onCreate. The presenter answers through the three
 * show methods, which write into one TextView.
 */
package purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.mvp.PresenterDialogFragment
import app.premium.PremiumPurchaseDetailsPresenter
import app.premium.view.PremiumPurchaseDetailsView
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import movies.MovieServiceHolder
import purchases.PurchaseRecord

/**
 * The details of the signed-in user's premium purchase, as the app's backend holds them.
 */
class PremiumPurchaseFragment :
    PresenterDialogFragment<PremiumPurchaseDetailsView, PremiumPurchaseDetailsPresenter>(),
    PremiumPurchaseDetailsView {
    /**
     * Assigned in onCreateView; a show call that comes before the view exists would throw.
     */
    private lateinit var detailsText: TextView

    override fun createPresenter(bundle: Bundle?): PremiumPurchaseDetailsPresenter =
        PremiumPurchaseDetailsPresenter(FirebaseAuth.getInstance(), MovieServiceHolder.movieService)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment instance, not on each view creation.
        presenter.refreshSubscription()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The whole dialog view is this bare TextView, with no layout file.
        detailsText = TextView(requireContext())
        return detailsText
    }

    override fun showDetails(details: PurchaseRecord) {
        // Fills the string with sku, order id and the purchase date in the record's own zone,
        // printed as yyyy-MM-dd by LocalDate.toString.
        detailsText.text = getString(R.string.premium_purchase_details, details.sku, details.orderId,
            details.purchaseTime.toLocalDate().toString())
    }

    override fun showUnsubscribed() {
        detailsText.setText(R.string.premium_not_purchased)
    }

    override fun showError() {
        detailsText.setText(R.string.error_something_bad)
    }

    companion object {
        @JvmStatic
        fun newInstance() = PremiumPurchaseFragment()
    }
}
