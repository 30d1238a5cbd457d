/*
 * Shows custom lists in a RecyclerView that follows MitaVelViewModel's UI state, and opens a
 * tapped list in CustomListActivity or shows a premium dialog instead. onCreate builds the view
 * model and the adapter, and onCreateView binds the views, insets and state observer. onResume and
 * onPause add and remove the view model as a premium listener on the Application. The premium
 * status from the latest Loaded state is cached and checked whenever a list is tapped.
 */
package app.customlist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.PremiumDialog
import app.sytevex.MitaVelViewModel
import app.customlists.CustomListAdapter
import app.di.ServiceLocator
import app.model.CustomList
import premium.PremiumStatus
import app.ui.ErrorMessages
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity

/**
 * A [Fragment] controller for displaying curated custom lists.
 */
class CustomListFragment : Fragment() {
    /**
     * Obtained through ViewModelProvider with this fragment as owner, so the same instance is
     * returned for this fragment until it is finished.
     */
    private lateinit var viewModel: MitaVelViewModel
    private lateinit var analytics: FirebaseAnalytics

    private lateinit var adapter: CustomListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var loadingIndicator: ProgressBar

    /**
     * Stays NOT_PREMIUM until the first Loaded state arrives, so taps before then go through the
     * repository access check.
     */
    private var userPremium = PremiumStatus.NOT_PREMIUM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serviceLocator = ServiceLocator

        val factory = MitaVelViewModel.MitaVelViewModelFactory(
            serviceLocator.postRepository,
            serviceLocator.syncRepository,
            serviceLocator.configStore
        )
        viewModel = ViewModelProvider(this, factory).get(MitaVelViewModel::class.java)
        analytics = FirebaseAnalytics.getInstance(requireContext())

        // Built in onCreate so it exists before onCreateView attaches it. Taps go to
        // openCustomList, and poster requests go to the view model.
        adapter = CustomListAdapter(
            onCustomListClicked = { openCustomList(it) },
            loadPosters = { viewModel.loadPosters(it) }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_curated_lists, container, false)

        recyclerView = view.findViewById(R.id.list)
        recyclerView.setAdapter(adapter)
        layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setLayoutManager(layoutManager)

        loadingIndicator = view.findViewById(R.id.progressBar)

        // Must come after recyclerView is assigned, because the listener reads that lateinit
        // field.
        setupWindowInsets()
        // Runs after loadingIndicator and the adapter are ready, since state updates touch both.
        observeViewModel()

        return view
    }

    /**
     * Mirrors onResume, so the view model gets premium updates only while this fragment is
     * resumed.
     */
    override fun onPause() {
        (requireActivity().application as Application).removePremiumListener(viewModel)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity().application as Application).addPremiumListener(viewModel)
    }

    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { v, insets ->
            handleWindowInsets(v, insets)
        }
    }

    private fun handleWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Only the bottom system-bar inset becomes padding, keeping the other sides as they were,
        // so the last rows can scroll clear of the navigation bar.
        val systemBarInsets: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            systemBarInsets.bottom
        )
        // Returning CONSUMED stops these insets from being dispatched further down the view tree.
        return WindowInsetsCompat.CONSUMED
    }

    private fun observeViewModel() {
        viewModel.getUiState().observe(viewLifecycleOwner, Observer { state -> handleListState(state) })
    }


    /**
     * A Failure hides the spinner and shows a toast but leaves whatever list was last submitted on
     * screen.
     */
    private fun handleListState(state: MitaVelViewModel.UiState) {
        when (state) {
            is MitaVelViewModel.UiState.LoadingInProgress -> {
                loadingIndicator.visibility = View.VISIBLE
            }
            is MitaVelViewModel.UiState.Loaded -> {
                loadingIndicator.visibility = View.GONE
                userPremium = state.premiumStatus
                // Each item is turned into a (brivaRo, posters) pair before the list is handed to
                // the adapter.
                adapter.submitList(state.mitaVel.map { Pair(it.brivaRo, it.posters) })
            }

            is MitaVelViewModel.UiState.Failure -> {
                loadingIndicator.visibility = View.GONE
                ErrorMessages.showErrorToast(requireContext(), state.error)
            }
        }
    }


    /**
     * Logs an analytics event first, so the open is recorded even when the premium dialog is shown
     * instead.
     */
    private fun openCustomList(customList: CustomList) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("curated_list_opened", null)
        val intent = Intent(requireContext(), CustomListActivity::class.java)
            .putExtra("custom_list", customList)

        val serviceLocator = ServiceLocator
        val repository = serviceLocator.postRepository

        // With PREMIUM the check short-circuits and isAccessAllowed is not called. With
        // NOT_PREMIUM and access refused, the dialog is shown.
        if (userPremium != PremiumStatus.PREMIUM && !repository.isAccessAllowed(requireContext())) {
            val premiumDialog =
                PremiumDialog(requireActivity(), parentFragmentManager)
            // The prepared intent goes to the dialog instead of being started here.
            premiumDialog.show(intent)
        } else {
            startActivity(intent)
        }
    }
}
