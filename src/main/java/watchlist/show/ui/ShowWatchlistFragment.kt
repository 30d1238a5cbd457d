/*
 * Shows the show watchlist and connects it to a view model scoped to the parent fragment.
 * Sort-order changes from that shared model go to this list's view model. A filters signal opens
 * the genre dialog. The chosen genres are applied here, and their count is published back as the
 * badge value. The nested prompt fragment sends the filters signal, and the nested supplier
 * creates the ShowWatchlistViewModel.
 */
package watchlist.show.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import greenbits.moviepal.R
import app.filter.FilterDialog
import app.forecast.MediaSyncViewModel
import app.common.Signal
import app.genre.Genre2 as TraktGenre
import app.history.SortOrder as HistoryItem
import app.library.list.AbstractMediaListingsFragment
import watchlist.show.viewmodel.ShowWatchlistViewModel
import app.ui.watchlist.ActionViewModel as WatchlistViewModel

class ShowWatchlistFragment : AbstractMediaListingsFragment() {

    private lateinit var watchlistViewModel: WatchlistViewModel

    /**
     * The cast holds because ViewModelFactoryProvider is what creates the view model.
     */
    private val showViewModel get() = viewModel as ShowWatchlistViewModel

    override fun createViewModelSupplier(): ViewModelSupplier {
        return ViewModelFactoryProvider()
    }

    override fun createPromptFragment(): Fragment {
        return FilterButtonFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping the model to the parent fragment lets sibling fragments share sort, filter and
        // badge state.
        watchlistViewModel = requireParentFragment().run {
            ViewModelProvider(this)[WatchlistViewModel::class.java]
        }

        watchlistViewModel.sortOrder().observe(viewLifecycleOwner, ::onShowItem)
        watchlistViewModel.showsFilters().observe(viewLifecycleOwner, ::onRefreshRequested)
    }

    private fun onShowItem(item: HistoryItem?) = viewModel.applySortOrder(item)

    private fun onRefreshRequested(@Suppress("UNUSED_PARAMETER") signal: Signal) {
        showFilterDialog()
    }

    private fun showFilterDialog() {
        // The tag check stops a repeated signal from stacking a second dialog.
        if (childFragmentManager.findFragmentByTag("filters") == null) {
            FilterDialog.create(showViewModel.selectedGenres)
                    .apply { show(this@ShowWatchlistFragment.childFragmentManager, "filters") }
                    .setFragmentResultListener("result") { _, bundle -> onFiltersSelected(bundle) }
        }
    }

    private fun onFiltersSelected(bundle: Bundle) {
        @Suppress("UNCHECKED_CAST")
        val selectedGenres = bundle.getSerializable("selected_genres") as Set<TraktGenre>

        showViewModel.selectGenres(selectedGenres)
        // The badge shows the genre count the view model kept after selection, such as 3 for three
        // genres.
        watchlistViewModel.showsBadge().value = showViewModel.selectedGenres.size
    }

    class FilterButtonFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.filter_button_view, container, false)
            // This assumes the parent is a ShowWatchlistFragment whose onViewCreated has already
            // set watchlistViewModel; otherwise the lateinit access throws.
            val watchlistViewModel = (requireParentFragment() as ShowWatchlistFragment).watchlistViewModel

            view.findViewById<View>(R.id.button_clear).setOnClickListener {
                // The observer in the parent turns this signal into the filter dialog.
                watchlistViewModel.showsFilters().value = Signal
            }
            return view
        }
    }

    private class ViewModelFactoryProvider: ViewModelSupplier {

        /**
         * The view model is keyed to the given fragment, so it survives configuration changes
         * along with that fragment.
         */
        override fun createViewModel(fragment: Fragment): MediaSyncViewModel {
            return ViewModelProvider(fragment, ShowWatchlistViewModel.Factory())[ShowWatchlistViewModel::class.java]
        }
    }

    companion object
}
