/*
 * Shows the history listing with a genre filter. The base listing fragment gets a fragment-scoped
 * CollectionViewModel from the nested factory, and a prompt fragment whose button asks the host
 * HistoryActivity to show filters. Once the view exists, an activity-scoped WatchedViewModel
 * drives it: each sort order it emits goes to the listing view model, and each show-selector
 * signal opens FilterDialog unless one is already showing. The dialog's chosen genres are applied,
 * and the genre count is posted back to the shared view model.
 */
package app.history.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment
import app.ui.watched.WatchedViewModel
import app.viewmodel2.CollectionViewModel
import app.filter.FilterDialog
import greenbits.moviepal.R
import greenbits.moviepal.feature.history.history.HistoryActivity
import app.genre.Genre2 as TraktGenre
import app.history.SortOrder as HistoryItem

class HistoryFilterFragment : AbstractMediaListingsFragment() {

    /**
     * Shared with the host activity and assigned in onViewCreated, so it must not be read before
     * the view exists.
     */
    private lateinit var historyViewModel: WatchedViewModel

    override fun createViewModelSupplier(): AbstractMediaListingsFragment.ViewModelSupplier =
        HistoryFilterFragment.ShowHistoryViewModelFactory()

    override fun createPromptFragment(): Fragment = HistoryActivityLauncherFragment()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        // Scoping to the activity gives this fragment the same WatchedViewModel instance the
        // activity uses, which is how sort and filter signals reach it.
        historyViewModel = ViewModelProvider(activity,WatchedViewModel.Factory(
            ServiceLocator.showRepository, ServiceLocator.syncManager))[WatchedViewModel::class.java]

        historyViewModel.getPendingMoviesData().observe(viewLifecycleOwner,this::selectItem)
        historyViewModel.getShowSelector().observe(viewLifecycleOwner) { showFilterDialog() }
    }

    private fun selectItem(item: HistoryItem?) {
        viewModel.applySortOrder(item)
    }

    private fun showFilterDialog() {
        // The tag check stops a second dialog from stacking when the selector fires again while
        // one is still attached.
        if (childFragmentManager.findFragmentByTag("filters") == null) {
            val dialog = FilterDialog.create(showViewModel().genres)
            dialog.show(
                childFragmentManager,
                "filters"
            )

            // Results sent under the "result" key go to applySelectedGenres, which does not use
            // the request key.
            dialog.setFragmentResultListener(
                "result"
            ) { requestKey: String, bundle: Bundle ->
                applySelectedGenres(
                    requestKey,
                    bundle
                )
            }
        }
    }

    private fun showViewModel(): CollectionViewModel {
        // The cast holds only while the listing's view model is the CollectionViewModel built by
        // ShowHistoryViewModelFactory; any other type throws ClassCastException.
        return viewModel as CollectionViewModel
    }

    private class ShowHistoryViewModelFactory: AbstractMediaListingsFragment.ViewModelSupplier {
        override fun createViewModel(fragment: Fragment): MediaSyncViewModel =
            ViewModelProvider(fragment,CollectionViewModel.Factory())[CollectionViewModel::class.java]
    }

    class HistoryActivityLauncherFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val root = inflater.inflate(R.layout.history_prompt, container, false)
            root.findViewById<View>(R.id.filter_button)
                .setOnClickListener(this::onFilterButtonClick)

            return root
        }

        /**
         * Works only when hosted by HistoryActivity; any other host makes the cast throw.
         */
        private fun onFilterButtonClick(view: View) {
            (requireActivity() as HistoryActivity).showFilters()
        }

    }

    private fun applySelectedGenres(requestKey: String, bundle: Bundle) {
        // The bundle must carry a serializable set under "selected_genres"; a missing key gives
        // null and the non-null cast fails.
        val selectedGenres: Set<TraktGenre> =
            bundle.getSerializable("selected_genres") as Set<TraktGenre>
        showViewModel().applyGenreFilter(selectedGenres)
        // Reads genres after the filter is applied and posts its size to the shared view model, so
        // three genres post 3.
        historyViewModel.getShowsData().value = showViewModel().genres.size
    }

    companion object
}
