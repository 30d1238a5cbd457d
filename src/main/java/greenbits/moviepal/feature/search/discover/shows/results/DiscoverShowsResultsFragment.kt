/*
 * Shows the discover-shows results list for one set of SearchOptions. The options come from the
 * saved state or the fragment arguments in onCreate, and are then handed to a factory that builds
 * a DiscoverShowsResultsViewModel. Errors from that ViewModel are observed and shown as toasts.
 */
package greenbits.moviepal.feature.search.discover.shows.results

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import greenbits.moviepal.R
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment
import app.model.SearchOptions
import app.ui.ErrorMessages
import ui.LayoutFragment

class DiscoverShowsResultsFragment : AbstractMediaListingsFragment() {

    /**
     * Captures the options so the ViewModel can be built with them. ViewModelProvider is scoped to
     * the fragment, so on later calls it returns the existing instance instead of running the
     * factory again.
     */
    private class ViewModelProviderFactory(private val searchOptions: SearchOptions) :
       AbstractMediaListingsFragment.ViewModelSupplier {
        override fun createViewModel(fragment: Fragment): MediaSyncViewModel {
            return ViewModelProvider(fragment, DiscoverShowsResultsViewModel.Factory(searchOptions)).get(
                DiscoverShowsResultsViewModel::class.java
            )
        }
    }

    private lateinit var searchOptions: SearchOptions

    companion object {
        /**
         * Stores the options under "search_options", the same key that onCreate reads and
         * onSaveInstanceState writes.
         */
        fun newInstance(searchOptions: SearchOptions): DiscoverShowsResultsFragment {
            val fragment = DiscoverShowsResultsFragment()
            val args = Bundle()
            args.putSerializable("search_options", searchOptions)
            fragment.arguments = args
            return fragment
        }
    }

    override fun createPromptFragment(): Fragment {
        return LayoutFragment()
    }

    override fun createViewModelSupplier(): ViewModelSupplier {
        return ViewModelProviderFactory(searchOptions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state takes precedence over the arguments. The cast throws if the chosen bundle
        // holds no SearchOptions under that key.
        searchOptions = (if (savedInstanceState != null) savedInstanceState.getSerializable("search_options")
            else requireArguments().getSerializable("search_options")) as SearchOptions
        // searchOptions is assigned first so that createViewModelSupplier finds the lateinit field
        // initialized if it is called during super.onCreate.
        super.onCreate(savedInstanceState)
        // The cast holds because createViewModelSupplier only produces
        // DiscoverShowsResultsViewModel.
        val model = viewModel as DiscoverShowsResultsViewModel

        model.errorLiveData.observe(this) { error: Exception ->
            this.showErrorToast(error)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writing the options here lets a recreated fragment restore them from savedInstanceState.
        super.onSaveInstanceState(outState)
        outState.putSerializable("search_options", searchOptions)
    }

    private fun showErrorToast(e: Exception) {
        val ctx = requireContext()
        ErrorMessages.createErrorToast(ctx, R.string.cant_obtain_discover_shows_results, e)
    }
}
