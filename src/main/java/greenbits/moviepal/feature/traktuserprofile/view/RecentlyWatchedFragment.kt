/*
 * Shows a Trakt user's watch history as a horizontal list with a loading indicator and an error
 * message. `newInstance` sets the user, or `onCreate` reads it back from saved state. `onCreate`
 * then builds a `MovieHistoryViewModel` from `ServiceLocator` dependencies and creates the
 * adapter. `onCreateView` binds the views and then observes the view model's results, which switch
 * between loading, list and error states. The user must be set before `onCreate` runs, or reading
 * the `lateinit` field throws.
 */
package greenbits.moviepal.feature.traktuserprofile.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import greenbits.moviepal.R
import app.model.TraktUser
import app.ui.ErrorMessages
import app.friends.viewmodel.MovieHistoryViewModel
import app.friends.viewmodel.RecentlyWatchedItem

class RecentlyWatchedFragment : Fragment() {
    /**
     * Set only by `newInstance` or by the restore in `onCreate`, and saved under "trakt_user" so
     * both paths agree on the key.
     */
    private lateinit var traktUser: TraktUser
    private lateinit var recentlyWatchedMoviesRecyclerView: RecyclerView

    private lateinit var loadingIndicator: ProgressBar

    private lateinit var viewModel: MovieHistoryViewModel
    private lateinit var adapter: MovieHistoryAdapter

    companion object {
        fun newInstance(traktUser: TraktUser): RecentlyWatchedFragment = RecentlyWatchedFragment().apply {
            this.traktUser = traktUser
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the system recreates the fragment it uses the no-argument constructor, so the user
        // set by `newInstance` is gone and must come back from the bundle.
        savedInstanceState?.let {
            traktUser = savedInstanceState.getSerializable("trakt_user") as TraktUser
        }

        val slocator = ServiceLocator
        val viewModelFactory = MovieHistoryViewModel.ProfileViewModelFactory(
                slocator.movieListRepository,
                slocator.configStore,
                10,
                traktUser)
        // `ViewModelProvider` scoped to this fragment returns the existing view model across
        // configuration changes, so the factory and its user are used only when none exists yet.
        viewModel = ViewModelProvider(this, viewModelFactory).get(MovieHistoryViewModel::class.java)
        adapter = MovieHistoryAdapter(viewModel)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.widget_tabbed_history, container, false)
        loadingIndicator = view.findViewById(R.id.loading_indicator)
        initRecyclerView(view)
        // The indicator and recycler must be bound first, because `handleUiState` touches them as
        // soon as results arrive.
        observeViewModel()
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("trakt_user", traktUser)
    }

    private fun observeViewModel() {
        // Tied to `viewLifecycleOwner`, so the observer goes away with the view and is registered
        // again on each `onCreateView`.
        viewModel.getResults().observe(viewLifecycleOwner,  { result -> handleUiState(this, result)})
    }

    // A null result means the history is still loading
    private fun handleUiState(fragment : RecentlyWatchedFragment, result: Result<List<RecentlyWatchedItem>>?) {
        // For example, a failed result hides the indicator and shows the error view with a message
        // built from its exception; the list keeps whatever it last showed.
        when {
            result != null && result.isSuccess -> {
                fragment.loadingIndicator.visibility = View.GONE
                fragment.adapter.submitList(result.getOrThrow())
            }
            result == null -> fragment.loadingIndicator.visibility = View.VISIBLE
            else -> {
                fragment.loadingIndicator.visibility = View.GONE
                fragment.requireView().findViewById<TextView>(R.id.error_message).apply {
                    visibility = View.VISIBLE
                    text = ErrorMessages.getErrorMessage(requireContext(), R.string.err_load_history, result.exceptionOrNull() as Exception)
                }
            }
        }
    }

    private fun initRecyclerView(view: View) {
        recentlyWatchedMoviesRecyclerView = view.findViewById(R.id.tabbed_history_recycler)
        // Stops the list from taking part in nested scrolling with a scrolling parent.
        recentlyWatchedMoviesRecyclerView.isNestedScrollingEnabled = false
        recentlyWatchedMoviesRecyclerView.adapter = this.adapter
        recentlyWatchedMoviesRecyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
    }
}
