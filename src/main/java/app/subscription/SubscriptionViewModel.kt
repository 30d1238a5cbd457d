/*
 * Exposes the stored watch country as LiveData for a screen to observe. The flow from
 * WatchRegionStore is collected only while that LiveData has observers, in viewModelScope's
 * context. The factory builds this view model whatever class is asked for.
 */
package app.subscription

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.trakt.WatchRegionStore

/**
 * The watch country that the settings screen names, following each change to the stored one.
 */
class SubscriptionViewModel(private val watchCountryRepository: WatchRegionStore) : ViewModel() {

    private val countryCode = watchCountryRepository.observeCountry()
        .asLiveData(viewModelScope.coroutineContext)

    fun getCountryCode(): LiveData<String> = countryCode

    class SubscriptionViewModelFactory(private val watchCountryRepository: WatchRegionStore) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SubscriptionViewModel(watchCountryRepository) as T
    }
}
