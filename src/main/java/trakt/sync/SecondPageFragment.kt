/*
 * Shows upcoming movie and episode releases from SyncViewModel by switching the root's children
 * between a connect prompt, an empty-calendar view and the list. ViewModel results arrive in
 * handleState, which hides every child through hideAllViews and then shows one. The connect button
 * starts IntegrateTraktOAuthActivity through a launcher registered in onCreate. Each resume logs a
 * screen view to Firebase Analytics.
 */
package trakt.sync

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.support.Result
import app.ui.ErrorMessages
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity

class SecondPageFragment : Fragment() {

    private lateinit var viewModel: SyncViewModel
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: UpcomingAdapter
    private lateinit var loadingView: View
    private lateinit var emptyCalendarView: View
    private lateinit var promptView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The launcher must be registered in onCreate, before the fragment is started, or
        // registerForActivityResult throws.
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ::onOAuthResult
        )
        // Scoped to this fragment, so the same SyncViewModel and its results survive configuration
        // changes.
        viewModel = ViewModelProvider(this, SyncViewModel.Factory())
            .get(SyncViewModel::class.java)
    }

    private fun onOAuthResult(result: ActivityResult) {
        // The result itself is not used
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing removes items already added to the shared options menu, so no menu actions show
        // while this fragment is displayed.
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_upcoming, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        // childFragmentManager is passed in so that check-in dialogs opened from rows belong to
        // this fragment.
        adapter = UpcomingAdapter(childFragmentManager)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        loadingView = view.findViewById(R.id.view_loading)
        emptyCalendarView = view.findViewById(R.id.schedule_empty_calendar)
        promptView = view.findViewById(R.id.upcoming_prompt)
        // Observation starts only after every view field is assigned, because handleState uses
        // them.
        observeViewModel()
        return view
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        // Runs on every resume, so coming back from the OAuth activity logs another screen view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Upcoming")
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    private fun observeViewModel() {
        // Using viewLifecycleOwner ends the observation when the view is destroyed, so a recreated
        // view does not gain a second observer.
        viewModel.results.observe(viewLifecycleOwner, ::handleState)
    }

    /**
     * Success shows the list or the empty view and Loading shows the connect prompt. Error only
     * raises a toast and leaves the visible views as they were.
     */
    private fun handleState(state: Result<List<UpcomingItem>>) {
        when (state) {
            is Result.Success -> {
                showItems(state.result)
            }

            is Result.Loading -> {
                showPrompt()
            }

            is Result.Error -> {
                showError(state.error)
            }
        }
    }

    private fun showError(e: Throwable) {
        ErrorMessages.createErrorToast(requireContext(), R.string.cannot_load_upcoming, e)
    }

    private fun showPrompt() {
        hideAllViews()
        promptView.visibility = View.VISIBLE
        // The listener is set again on each call, but a new listener replaces the old one, so
        // repeated prompts do not stack handlers.
        promptView.findViewById<View>(R.id.connect_button).setOnClickListener(::onConnectClick)
    }

    private fun onConnectClick(view: View) {
        val intent = Intent(requireContext(), IntegrateTraktOAuthActivity::class.java)
        activityResultLauncher.launch(intent)
    }

    private fun showItems(items: List<UpcomingItem>) {
        hideAllViews()
        // An empty list skips submitList, so the adapter keeps its previous list behind the
        // empty-calendar view.
        if (items.isEmpty()) {
            emptyCalendarView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            adapter.submitList(items)
        }
    }

    private fun hideAllViews() {
        // Hides every direct child of the root. This needs the view to exist, because requireView
        // throws otherwise, and needs the layout root to be a ViewGroup.
        val rootView = requireView() as ViewGroup
        for (i in 0 until rootView.childCount) {
            rootView.getChildAt(i).visibility = View.GONE
        }
    }
}
