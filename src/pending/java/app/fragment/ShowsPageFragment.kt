package app.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment
import integrate.trakt.IntegrateTraktFragment

/**
 * Fragment displaying the user's Trakt shows.
 */
class ShowsPageFragment : AbstractMediaListingsFragment() {

    /**
     * Creates the integrate prompt fragment for authentication.
     *
     * @return An [IntegrateTraktFragment].
     */
    protected override fun createPromptFragment(): Fragment = IntegrateTraktFragment()

    /**
     * Creates a [ViewModelSupplier] backed by [ShowsViewModel].
     *
     * @return A ViewModelSupplier for shows.
     */
    protected override fun createViewModelSupplier(): ViewModelSupplier =
        ShowsViewModelProvider()

    /**
     * Supplier for [ShowsViewModel] instances.
     */
    private class ShowsViewModelProvider : ViewModelSupplier {
        /**
         * Creates a [ShowsViewModel] scoped to the given fragment.
         *
         * @param fragment The host fragment.
         * @return A MediaSyncViewModel instance.
         */
        override fun createViewModel(fragment: Fragment): MediaSyncViewModel =
            ViewModelProvider(
                fragment,
                ShowsViewModel.ShowsViewModelFactory()
            ).get(ShowsViewModel::class.java)
    }
}
