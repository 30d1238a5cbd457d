/*
 * Shows one season's episodes in a RecyclerView fed by EpisodeListViewModel. newInstance packs the
 * show and the season number into the arguments, and onCreate unpacks them and builds the
 * ViewModel through its factory, so onCreate must run before onCreateView wires up the adapter and
 * the observers. A null state means the data is still loading; a success fills the adapter, and a
 * failed state or failed later action is shown as a toast. chooseWatchDate opens a date dialog and
 * hands the chosen time to the ViewModel.
 */
package app.episodes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.episodes2.EpisodeListViewModel
import app.model.Episode
import app.model.Show
import app.ui.ErrorMessages
import app.watch.dialog.WatchDateDialog
import greenbits.moviepal.R
import java.time.ZonedDateTime

/**
 * A season's episodes with the user's seen state and watchlist place of each, through
 * EpisodeListViewModel; an unseen episode is marked seen at the date the user picks.
 */
class SeasonEpisodesFragment : Fragment() {
    companion object {
        /**
         * The arguments Bundle is kept when the fragment is recreated, unlike constructor
         * parameters; putSerializable needs Show to be Serializable.
         */
        fun newInstance(show: Show, seasonNumber: Int) = SeasonEpisodesFragment().apply {
            arguments = Bundle().apply {
                putSerializable("show", show)
                putInt("season_number", seasonNumber)
            }
        }
    }

    /**
     * Set in onCreate; any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var show: Show
    private var seasonNumber = 0
    private lateinit var viewModel: EpisodeListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show = requireArguments().getSerializable("show") as Show
        seasonNumber = requireArguments().getInt("season_number")
        // Because the provider is keyed to this fragment, a configuration change returns the same
        // ViewModel and the factory runs only the first time.
        viewModel = ViewModelProvider(
            this,
            EpisodeListViewModel.EpisodeListViewModelFactory(show, seasonNumber, ServiceLocator.configStore, ServiceLocator.syncManager, ServiceLocator.remoteRepository)
        )[EpisodeListViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_season_episodes, container, false)
        val list = view.findViewById<RecyclerView>(R.id.episodes_list)
        val adapter = EpisodeListAdapter(show, viewModel, this)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        val loading = view.findViewById<View>(R.id.loading_indicator)
        // Observed with viewLifecycleOwner, so each observer is removed when the view is destroyed
        // and is not added twice when the view is recreated.
        viewModel.stateLiveData.observe(viewLifecycleOwner) { state ->
            loading.visibility = if (state == null) View.VISIBLE else View.GONE
            // onSuccess returns the same Result, which lets onFailure chain on it; only one of the
            // two branches runs.
            state?.onSuccess { adapter.submitList(it) }?.onFailure { showError(it) }
        }
        // Errors from later actions arrive as separate events; for watchlist and seen results,
        // only failures are shown here.
        viewModel.errorEvents.observe(viewLifecycleOwner) { showError(it) }
        viewModel.watchlistAddEvents.observe(viewLifecycleOwner) { result -> result.onFailure { showError(it) } }
        viewModel.seenResults.observe(viewLifecycleOwner) { result -> result.onFailure { showError(it) } }
        return view
    }

    /**
     * Shows the generic status error as a toast and passes the throwable along with it.
     */
    private fun showError(error: Throwable) = ErrorMessages.createErrorToast(requireContext(), R.string.cmn_text_status_error, error)

    /** Asks when the episode was watched, then marks it seen at that time. */
    fun chooseWatchDate(episode: Episode) {
        // Shown with childFragmentManager, so the dialog belongs to this fragment rather than to
        // the activity.
        WatchDateDialog.newForEpisode(show, seasonNumber, episode).apply {
            setListener(object : WatchDateDialog.Listener {
                override fun onCancelled() {}

                override fun onDateSelected(time: ZonedDateTime?) {
                    // When the dialog gives no time, the current moment is used.
                    viewModel.addToWatchlist(episode, time ?: ZonedDateTime.now())
                }
            })
        }.show(childFragmentManager, null)
    }
}
