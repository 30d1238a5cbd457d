/*
 * Runs the premium purchase dialog. On creation it gets a PremiumViewModel built from the
 * application's billing manager, then observes its product price and premium flag. A loaded price
 * is shown on the purchase button, and clicks on it go to the presenter; a missing price shows a
 * toast instead. The presenter then drives the screen through the PremiumView callbacks. If it
 * opens login after a click, a successful login result restarts the purchase with the view model's
 * current product.
 */
package premium.view

import app.mvp.PresenterDialogFragment
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.model.ProductPrice
import app.lorlavo.support.AppUtils
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.feature.login.view.LoginActivity
import java.util.Optional
import movies.MovieServiceHolder
import premium.PremiumPresenter
import premium.PremiumStatusSaver
import premium.viewmodel.PremiumViewModel
import premium.PremiumStatus

class PremiumFragment : PresenterDialogFragment<PremiumView, PremiumPresenter>(), PremiumView {
    private lateinit var purchasePremiumButton: Button

    /**
     * Stays 0 until a purchase click sets it to 1, and openLogin uses it as the request code, so
     * only a login opened after a click can resume a purchase in onActivityResult.
     */
    private var loginRequestCode: Int = 0
    /**
     * Called only from onPurchaseFinished, after the dialog is dismissed.
     */
    private var listener: Listener? = null
    private lateinit var viewModel: PremiumViewModel
    /**
     * Set by each showProgress call; hideProgress dismisses whichever dialog was stored last.
     */
    private var progressDialog: AlertDialog? = null
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun interface Listener {
        fun onFinished()
    }

    /**
     * The price and subtitle become two lines, and the span shrinks the subtitle to three quarters
     * size. For example, price "4.99" and subtitle "Lifetime" give "4.99\nLifetime", with the span
     * covering indices 5 to 13.
     */
    private fun bindPurchaseButton(product: ProductPrice) {
        val extraText = getString(R.string.premium_subtitle)
        val text = """
            ${product.formatPrice()}
            $extraText
            """.trimIndent()

        val spannableString = SpannableString(text)
        spannableString.setSpan(
            RelativeSizeSpan(0.75f),
            text.indexOf(extraText),
            text.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        purchasePremiumButton.setText(spannableString)
        purchasePremiumButton.setOnClickListener { view ->
            onPurchaseClicked(product, view)
        }
    }

    private fun onPurchaseClicked(product: ProductPrice, view: View) {
        // Set before purchaseProduct so that, if the presenter asks for login, the login result is
        // recognised as a purchase to resume.
        loginRequestCode = 1
        presenter!!.purchaseProduct(product)
    }

    private fun onPremiumChecked(premium: Boolean) {
        // A false value leaves the dialog open; only true confirms and closes it.
        if (premium) {
            Toast.makeText(requireContext(), R.string.premium_activated, Toast.LENGTH_LONG).show()
            dismiss()
        }
    }

    override fun showPremiumFeatures() {
        // requireActivity would throw once detached, so a late callback does nothing.
        if(activity == null) return
        dismiss()
        PremiumFeaturesFragment.newInstance()
            .show(requireActivity().supportFragmentManager, "premium_features_fragment")
    }
    override fun showPremiumPromo() {
        if(activity == null) return
        dismiss()
        // Uses the same fragment tag as the features screen.
        PremiumPromoFragment.newInstance()
            .show(requireActivity().supportFragmentManager, "premium_features_fragment")
    }

    override fun showProgress() {
        // Skipped when detached, because requireContext would throw.
        if(activity == null) return

        progressDialog = AlertDialog.Builder(requireContext())
            .setView(R.layout.screen_progress)
            .show()
    }

    override fun showLoadError() {
        Toast.makeText(this.requireContext(), R.string.error_something_bad, Toast.LENGTH_SHORT)
            .show()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The title feature is dropped here, before the fragment's view is placed into the dialog.
        val dialog = super.onCreateDialog(savedInstanceState)
        (dialog.requestWindowFeature(Window.FEATURE_NO_TITLE))
        return dialog
    }

    override fun clearError() {

    }

    override fun openLogin() {
        // If no purchase was clicked, the code is 0 and onActivityResult ignores the result.
        startActivityForResult(Intent(
            requireContext(),
            LoginActivity::class.java
        ), loginRequestCode)
    }

    override fun showPurchaseError() {
        Toast.makeText(requireContext(), R.string.premium_activation_error, Toast.LENGTH_SHORT).show()
    }

    override fun hideProgress() {
        if (activity == null) {
            return
        }
        progressDialog?.dismiss()
    }

    override fun showPurchaseSuccess() {
        Toast.makeText(requireContext(), R.string.premium_activated, Toast.LENGTH_LONG).show()
        dismiss()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed login leaves the purchase unstarted.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        val resultOptional = Optional.ofNullable(viewModel.products.value)
        // A null value or a failed Result gives null, and then no purchase is retried.
        val result = resultOptional.map { it.unwrap() }.orElse(null)

        // Request code 1 means a purchase was started before the login screen was opened.
        if(requestCode == 1 && result != null) {
            presenter!!.purchaseProduct(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireContext().applicationContext as Application
        // Scoped to this fragment, and created here because onCreateView observes it right away.
        viewModel = ViewModelProvider(
            this@PremiumFragment,
            PremiumViewModel.PremiumViewModelFactory(application.getBillingManager())
        ).get(PremiumViewModel::class.java)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.screen_premium, container, false)
        purchasePremiumButton = view.findViewById(R.id.purchasePremiumButton)
        viewModel.isPremium.observe(this) { premium: Boolean ->
            onPremiumChecked(premium)
        }
        view.findViewById<TextView>(R.id.nonPremiumSubTitle).text =
            getString(R.string.non_premium_sub_title, 1000)

        observeViewModel()
        return view
    }

    private fun observeViewModel() {
        viewModel.products.observe(this) {
            // On success the button is bound and the lambda returns early; a failed Result or null
            // value falls through to the unavailable toast.
            it.unwrap()?.run {
                bindPurchaseButton(it.unwrap()!!)
                return@observe
            }

            Toast.makeText(requireContext(), R.string.premium_purchase_unavailable,
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turns a failed Result into null so callers need only a null check.
     */
    private fun Result<ProductPrice>.unwrap() : ProductPrice? = this.getOrNull()

    override fun onPurchaseFinished() {
        Toast.makeText(
            requireContext(),
            R.string.comment_will_be_available_after_websites_updates,
            Toast.LENGTH_SHORT
        )
            .show()
        dismiss()
        // The listener is optional and is notified only after the dialog has been dismissed.
        if( listener != null) {
            listener!!.onFinished()
        }
    }

    override fun showRestoreError() {
        Toast.makeText(requireContext(), R.string.premium_restore_error, Toast.LENGTH_SHORT).show()
    }

    override fun createPresenter(savedInstanceState: Bundle?): PremiumPresenter {
        // Throws if the fragment has no activity, so presenter creation needs an attached
        // fragment.
        val app = AppUtils.requireNonNull(activity).application as Application
        return PremiumPresenter(
            app.getBillingManager(),
            FirebaseAuth.getInstance(),
            PremiumStatusHandler(app),
            MovieServiceHolder.movieService
        )
    }

    /**
     * Passes every premium status the presenter reports to the application, which stores it
     * through updatePremiumStatus.
     */
    private class PremiumStatusHandler internal constructor(private val app: Application) :
        PremiumStatusSaver {
        override fun onPremiumStatus(premiumStatus: PremiumStatus) {
            app.updatePremiumStatus(premiumStatus)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): PremiumFragment{
            return PremiumFragment()
        }
    }
}
