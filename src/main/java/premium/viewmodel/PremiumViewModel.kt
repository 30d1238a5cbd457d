/*
 * Exposes whether the user has premium and the premium price as LiveData. On creation one
 * coroutine asks the billing manager for a purchase and then loads the price, in that order. Until
 * that finishes, isPremium reads false and products has no value.
 */
package premium.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.ProductPrice
import greenbits.lorlavo.feature.premium.BillingManager
import greenbits.moviepal.feature.premium.premiumfeatures.viewmodel.ErrorRetrievingProductsException
import kotlinx.coroutines.launch

class PremiumViewModel(private val billingManager: BillingManager) : ViewModel() {

    private val _isPremium: MutableLiveData<Boolean> = MutableLiveData(false)
    val isPremium: LiveData<Boolean> = _isPremium

    private val _products: MutableLiveData<Result<ProductPrice>> = MutableLiveData()
    val products: LiveData<Result<ProductPrice>> = _products

    init {
        viewModelScope.launch {
            // Premium only when queryPurchase succeeds with a non-null value; a failure or a null
            // result both give false.
            _isPremium.value = billingManager.queryPurchase().getOrNull() != null

            loadProducts()
        }
    }

    private suspend fun loadProducts() {
        try {
            // A null price is turned into a BillingException, so it ends as the same failure as a
            // failed fetch; exceptions of other types are not caught here.
            val products = billingManager.fetchPremiumPrice().getOrThrow() ?: throw BillingManager.BillingException()
            _products.value = Result.success(products)
        } catch (e: BillingManager.BillingException) {
            _products.value = Result.failure(ErrorRetrievingProductsException())
        }
    }

    class PremiumViewModelFactory(private val billingManager: BillingManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The factory ignores modelClass and always builds a PremiumViewModel.
            return PremiumViewModel(billingManager) as T
        }
    }
}
