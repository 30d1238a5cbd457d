/*
 * Shows the user's movie history as a media listing, with a header prompt above it and a genre
 * filter dialog. The listing's own view model is a MovieHistoryViewModel created through the
 * supplier. A WatchedViewModel scoped to the activity drives the fragment: its pending-movies data
 * carries sort orders into the listing's view model, and its selector event opens the filter
 * dialog. The dialog's result applies a genre filter to the listing's view model, then posts the
 * genre count back to the shared view model.
 */
package app.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.history.SortOrder as HistoryItem
import app.filter.FilterDialog
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment
import app.ui.watched.WatchedViewModel
import greenbits.moviepal.R
import greenbits.moviepal.feature.history.history.HistoryActivity
import app.genre.Genre2 as TraktGenre

class MovieHistoryFragment : AbstractMediaListingsFragment() {

    private lateinit var historyViewModel: WatchedViewModel

    private val historyMoviesViewModel: MovieHistoryViewModel
        /**
         * The cast holds because createViewModelSupplier always builds a MovieHistoryViewModel;
         * any other view model here would throw ClassCastException.
         */
        private get() = viewModel as MovieHistoryViewModel

    override fun createPromptFragment(): Fragment {
        return HistoryHeaderFragment()
    }

    override fun createViewModelSupplier(): ViewModelSupplier {
        return object : ViewModelSupplier {

            override fun createViewModel(fragment: Fragment): MediaSyncViewModel {
                return ViewModelProvider(fragment, MovieHistoryViewModel.Factory())
                    .get(MovieHistoryViewModel::class.java)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity: FragmentActivity = requireActivity()
        // Scoped to the activity, not this fragment, so other fragments of the same activity get
        // the same instance and its events.
        historyViewModel = ViewModelProvider(
            activity,
            WatchedViewModel.Factory(
                ServiceLocator.showRepository,
                ServiceLocator.syncManager
            )
        ).get(WatchedViewModel::class.java)
        historyViewModel.getPendingMoviesData()
            .observe(viewLifecycleOwner, Observer { this.onEvent(it) })
        historyViewModel.movieSelectorLiveEvent
            .observe(viewLifecycleOwner, Observer { this.showFilters() })
        // A filter dialog restored with this fragment needs its result listener registered again.
        childFragmentManager.findFragmentByTag("filters")
            ?.setFragmentResultListener("result") { requestKey: String, bundle: Bundle ->
                onFiltersSelected(requestKey, bundle)
            }
    }

    private fun onEvent(event: HistoryItem?) {
        viewModel.applySortOrder(event)
    }

    private fun showFilters() {
        // The tag check keeps repeated selector events from stacking a second dialog on top of an
        // open one.
        if (childFragmentManager.findFragmentByTag("filters") == null) {
            val dialogs = FilterDialog.create(historyMoviesViewModel.genres)
            dialogs.show(childFragmentManager, "filters")
            dialogs.setFragmentResultListener("result") { requestKey: String, bundle: Bundle ->
                onFiltersSelected(requestKey, bundle)
            }
        }
    }

    private fun onFiltersSelected(requestKey: String, bundle: Bundle) {
        // Unchecked cast: the result bundle must hold a serializable set of genres under this key,
        // or the cast fails.
        val selected = bundle.getSerializable("selected_genres") as Set<TraktGenre>
        historyMoviesViewModel.applyGenreFilter(selected)
        historyViewModel.getErrorData().postValue(historyMoviesViewModel.genres.size)
    }

    class HistoryHeaderFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val rootView: View = inflater.inflate(R.layout.fragment_history_header, container, false)
            rootView.findViewById<View>(R.id.tv_menu_history).setOnClickListener(this::openHistory)
            return rootView
        }

        /**
         * Works only while the host activity is a HistoryActivity; any other host throws
         * ClassCastException.
         */
        private fun openHistory(view: View) {
            (requireActivity() as HistoryActivity).showHistory()
        }
    }

    companion object
}
