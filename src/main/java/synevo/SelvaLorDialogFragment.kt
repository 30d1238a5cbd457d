package synevo

import app.di.ServiceLocator
import app.lorlavo.support.Result
import app.model.Movie
import app.selvalor.ApplyChangesResult
import app.selvalor.SelvaLorViewModel
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ui.ErrorMessages
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.feature.sharedlists.create.view.CreateSharedListActivity
import premium.view.PremiumFragment
import remoteconfig.maxNonPremiumSharedListItems

/**
 * Dialog that hosts one child fragment at a time in R.id.container, chosen from the apply-button
 * state its view model emits: a status list, a premium prompt or a blank placeholder. The child
 * StatusListFragment reads this dialog's view model directly, so both work on the same instance.
 */
class SelvaLorDialogFragment : DialogFragment() {

    /**
     * Created in onCreate from the movie, and shared with StatusListFragment, which reaches it
     * through its parent fragment.
     */
    private lateinit var viewModel : SelvaLorViewModel
    /**
     * Set by newInstance on first creation and read back from the saved bundle after recreation;
     * onCreate needs it set before it builds the view model factory.
     */
    private lateinit var movie : Movie

    companion object {

        @JvmStatic
        fun newInstance(
            movie: Movie
        ) : SelvaLorDialogFragment {
            // The movie is assigned to the field rather than put in arguments; onSaveInstanceState
            // stores it so that a recreated dialog can restore it.
            val newInstance = SelvaLorDialogFragment()
            newInstance.movie = movie
            return newInstance
        }

        private fun createStatusListFragment() = StatusListFragment()

        /**
         * A null fragment (nothing added yet) is not a StatusListFragment, so the first state to
         * arrive always adds a child.
         */
        private fun isNotStatusListFragment(fragment: Fragment?) : Boolean  =
            fragment !is StatusListFragment

        private fun isNotPremiumPrompt(fragment: Fragment?) : Boolean =
            fragment !is PremiumPromptFragment

        private fun createPremiumPromptFragment() : Fragment {
            return PremiumPromptFragment()
        }

        /**
         * Checks the same type as isNotPremiumPrompt, so going from an empty success to Loading
         * keeps the existing prompt instead of replacing it.
         */
        private fun isNotPremiumPromptForLimit(fragment: Fragment?) : Boolean =
            fragment !is PremiumPromptFragment

        private fun createPremiumLimitPromptFragment() : Fragment {
            return PremiumPromptFragment()
        }

        private fun isNotBlankFragment(fragment: Fragment?) : Boolean =
            fragment !is BlankFragment

        private fun createBlankFragment() : Fragment {
            return BlankFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Restoring before super.onCreate and before the factory below makes sure the lateinit
        // movie is set when a recreated dialog was not built through newInstance.
        if(savedInstanceState != null) {
            movie = savedInstanceState.getSerializable("movie") as Movie
        }

        super.onCreate(savedInstanceState)

        val viewModelFactory =
            SelvaLorViewModel.SelvaLorViewModelFactory(
                movie = movie,
                selvaLorRepository = ServiceLocator.instance.userRepository,
                auth = FirebaseAuth.getInstance()
            )

        // A ViewModelProvider scoped to this fragment returns the existing view model across
        // configuration changes, so the factory only builds one the first time.
        viewModel =
                ViewModelProvider(
            this,
                    viewModelFactory
                ).get(SelvaLorViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(
            R.layout.shared_list_status_dialog,
            container,
            false
        )

        // Observing with viewLifecycleOwner ties the observer to the view lifecycle, so it is
        // removed when the view is destroyed and added again with each new view.
        observeViewModel()

        return view
    }

    /**
     * The view model is registered as a premium listener only between onResume and onPause, so it
     * gets no premium callbacks through this dialog while the dialog is not in the foreground.
     */
    override fun onPause() {
        val application = requireContext().applicationContext as Application
        application.removePremiumListener(listener = viewModel)
        super.onPause()
    }

    override fun onResume() {

        super.onResume()

        val application = requireContext().applicationContext as Application
        application.addPremiumListener(listener = viewModel)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("movie", movie)
    }

    private fun observeViewModel() {

        viewModel.applyButtonState.observe(viewLifecycleOwner, Observer {
            handleState(it)
        })

    }

    /**
     * Child fragments are kept under the single tag "fragment"; the predicate decides from the
     * current child whether a new one is needed, so repeated emissions of the same state keep the
     * existing child and its view state.
     */
    private fun replaceFragment(
        shouldReplace: (fragment: Fragment?) -> Boolean,
        createFragment: () -> Fragment
    ) {

        val currentFragment = childFragmentManager.findFragmentByTag("fragment")

        if(shouldReplace(currentFragment)) {
            // replace swaps whatever child is in the container for the newly created one; commit
            // is asynchronous, so the tag lookup only finds the new child once the transaction has
            // run.
            childFragmentManager.beginTransaction()
                .replace(R.id.container, createFragment(), "fragment")
                .commit()
        }

    }

    /**
     * Maps each state to a child: a Success with a non-empty list (say two items) shows the status
     * list, an empty one shows the premium prompt, Error shows a toast and closes the dialog,
     * Loading also shows the premium prompt, and null or any other value shows the blank fragment.
     */
    private fun handleState(state: Result<List<*>>?) {
        when {

            state is Result.Success -> {

                // Only whether this list is empty matters here; its items are not read.
                val isEnabled = state.result

                if(isEnabled.isNotEmpty()) {
                    replaceFragment(
                        shouldReplace = { isNotStatusListFragment(it) },
                        createFragment = { createStatusListFragment() }
                    )
                } else {
                    replaceFragment(
                        shouldReplace = { isNotPremiumPrompt(it) },
                        createFragment = { createPremiumPromptFragment() }
                    )
                }
            }

            state is Result.Error -> {
                ErrorMessages.createErrorToast(requireContext(), R.string.lookup_options_load_error, state.error)
                // Dismissing closes the dialog together with its child fragments, so no child is
                // placed for this state.
                dismiss()
            }

            state is Result.Loading -> {
                replaceFragment(
                    shouldReplace = { isNotPremiumPromptForLimit(it) },
                    createFragment = { createPremiumLimitPromptFragment() }
                )
            }

            else -> {
                replaceFragment(
                    shouldReplace = { isNotBlankFragment(it) },
                    createFragment = { createBlankFragment() }
                )
            }
        }
    }

    /**
     * Shown for an empty success or Loading; offers to create a shared list or to close the
     * dialog.
     */
    class PremiumPromptFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {

            val view = inflater.inflate(
                R.layout.shared_list_status_premium_prompt,
                container,
                false
            )

            bindCreateListButton(view)
            bindCloseButton(view)

            return view
        }

        private fun bindCloseButton(view: View) {
            view.findViewById<View>(R.id.close).setOnClickListener {
                onCloseClicked(it)
            }
        }

        /**
         * Assumes this fragment is a child of a DialogFragment; the cast throws if it is attached
         * anywhere else.
         */
        private fun onCloseClicked(view: View) {
            (parentFragment as DialogFragment).dismiss()
        }

        private fun bindCreateListButton(view: View) {
            view.findViewById<View>(R.id.createList).setOnClickListener {
                onCreateListClicked(it)
            }
        }

        private fun onCreateListClicked(view: View) {

            // Starts the creation screen without dismissing the dialog, so the prompt is still
            // showing when the user comes back.
            startActivity(
                Intent(
                    requireContext(),
                    CreateSharedListActivity::class.java
                )
            )
        }

    }

    /**
     * Shows each shared list as a checkbox row for the movie, sends toggles and the apply action
     * to the shared view model, and shows limit messages and a result toast from what it emits.
     */
    class StatusListFragment : Fragment() {

        private lateinit var viewModel : SelvaLorViewModel
        private lateinit var statusesViewGroup: ViewGroup
        private lateinit var premiumPromptLayout: ViewGroup
        private lateinit var reachedLimitMessage: TextView
        private lateinit var purchasePremiumButton: View
        private lateinit var premiumLimitsReachedLayout: ViewGroup
        private lateinit var premiumLimitsReachedMessageView: TextView
        private lateinit var applyButton: View

        /**
         * Created on the first logging call; NONE skips synchronization, so first access must come
         * from the main thread, as the click and observer callbacks here do.
         */
        private val analytics : FirebaseAnalytics by lazy(LazyThreadSafetyMode.NONE) {
            FirebaseAnalytics.getInstance(requireContext())
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {

            // The view model is owned by the parent dialog
            viewModel = (requireParentFragment() as SelvaLorDialogFragment).viewModel

            val view = inflater.inflate(
                R.layout.shared_lists_status_list_fragment,
                container,
                false
            )

            // These views are kept in fields because the observer callbacks set up below update
            // them after this method returns.
            statusesViewGroup = view.findViewById<ViewGroup>(R.id.statusesViewGroup)

            premiumPromptLayout = view.findViewById<ViewGroup>(R.id.premiumPromptLayout)
            reachedLimitMessage = view.findViewById<TextView>(R.id.reachedLimitMessage)
            premiumLimitsReachedLayout = view.findViewById<ViewGroup>(R.id.premiumLimitsReachedLayout)
            premiumLimitsReachedMessageView = view.findViewById<TextView>(R.id.premiumLimitsReachedMessageView)

            // Binding comes before the observers because updatePremiumViews reads applyButton,
            // which bindApplyButton assigns.
            bindCloseButton(view)
            bindApplyButton(view)
            bindPurchaseButton(view)
            observeStatuses()
            observeApplyState()
            observeResult()

            return view
        }

        private fun bindCloseButton(view: View) {
            view.findViewById<View>(R.id.close).setOnClickListener {
                onCloseClicked(it)
            }
        }

        private fun onCloseClicked(view: View) {
            (parentFragment as DialogFragment).dismiss()
        }

        private fun bindApplyButton(view: View) {
            applyButton = view.findViewById<View>(R.id.apply)
            applyButton.setOnClickListener {
                onApplyClicked(it)
            }
        }

        private fun onApplyClicked(view: View) {
            // Nothing is returned here; showResult handles whatever applyResult emits.
            viewModel.applyChanges()
        }

        private fun bindPurchaseButton(view: View) {
            purchasePremiumButton = view.findViewById(R.id.purchasePremium)

            purchasePremiumButton.setOnClickListener {
                onPurchaseClicked(it)
            }
        }

        private fun onPurchaseClicked(view: View) {
            // The purchase sheet is shown in this fragment's own child manager with no tag, and
            // the event is logged after it is shown.
            PremiumFragment.newInstance().show(childFragmentManager, null)
            analytics.logEvent("purchase_premium_selected", null)
        }

        private fun observeResult() {

            viewModel.applyResult.observe(
                viewLifecycleOwner,
                Observer { showResult(it) }
            )
        }

        /**
         * A null result closes the dialog; otherwise the change is logged and either every list
         * succeeded, giving a short toast and dismissal, or some failed and the dialog stays open.
         */
        private fun showResult(result: ApplyChangesResult?) {

            if(result == null) {
                (parentFragment as DialogFragment).dismiss()
                return
            }

            analytics.logEvent("movie_changed_in_shared_list", null)

            if(result.numFailed == 0) {

               Toast.makeText(requireContext(), R.string.successfully_updated_shared_lists, Toast.LENGTH_SHORT).show()
                (parentFragment as DialogFragment).dismiss()
            } else {

                // For 3 successful and 2 failed updates the summary is formatted with 3 and 2,
                // then one extra line is appended for each name in listsThatReachedLimit.
                val message = getString(R.string.successfully_updated_shared_lists_with_some_failed, result.numSuccessful, result.numFailed)
                val exception = StringBuilder(message)

                for(listThatReachedLimit in result.listsThatReachedLimit) {
                    exception.append('\n')
                    exception.append(getString(R.string.reached_limit_for_list, listThatReachedLimit, 1000))
                }

                Toast.makeText(requireContext(), exception.toString(), Toast.LENGTH_SHORT).show()
            }

        }

        private fun observeApplyState() {

            viewModel.applyTrigger.observe(viewLifecycleOwner,
                Observer {
                        updatePremiumViews(it)
                }
            )
        }

        private fun updatePremiumViews(buttonState: SelvaLorViewModel.ApplyButtonState?) {

            // Only ENABLED turns the button on; both limit states, any other state and null leave
            // it disabled.
            applyButton.isEnabled = buttonState == SelvaLorViewModel.ApplyButtonState.ENABLED

            when(buttonState) {

                SelvaLorViewModel.ApplyButtonState.DISABLED_NON_PREMIUM_LIMIT_REACHED -> {
                    premiumPromptLayout.visibility = View.VISIBLE
                    premiumLimitsReachedLayout.visibility = View.GONE
                    reachedLimitMessage.text = getString(R.string.reached_limit_non_premium, maxNonPremiumSharedListItems, 1000)
                }

                SelvaLorViewModel.ApplyButtonState.DISABLED_PREMIUM_LIMIT_REACHED -> {
                    premiumPromptLayout.visibility = View.GONE
                    premiumLimitsReachedLayout.visibility = View.VISIBLE
                    premiumLimitsReachedMessageView.text = getString(R.string.reached_limit_premium, 1000)
                }

                else -> {
                    // Any other state, including null, hides both limit layouts.
                    premiumPromptLayout.visibility = View.GONE
                    premiumLimitsReachedLayout.visibility = View.GONE
                }
            }
        }

        private fun observeStatuses() {

            viewModel.statuses.observe(viewLifecycleOwner,
                Observer {
                    renderStatuses(it)
                }
            )

        }

        /**
         * Each emission clears the group and inflates one row per status, so the rows always match
         * the latest list and its order.
         */
        private fun renderStatuses(statuses: List<SelvaLorViewModel.Status>) {

            statusesViewGroup.removeAllViews()

            for(s in statuses) {

                // requireView() is passed only to build layout parameters; with attachToRoot false
                // the row is attached by addView below, into statusesViewGroup.
                val itemView = layoutInflater.inflate(
                    R.layout.shared_lists_status_row_item,
                    requireView() as ViewGroup,
                    false
                )

                itemView.findViewById<CheckBox>(R.id.listName).apply {
                    text = s.sharedList.name
                    // The checked state is set before the listener is attached, so filling in a
                    // row does not report a toggle to the view model.
                    isChecked = s.isChecked

                    // Later user toggles call onStatusToggled with this row's status and the new
                    // checked value.
                    setOnCheckedChangeListener { buttonView, isChecked ->
                        let {
                            onStatusToggled(s, buttonView, isChecked)
                        }
                    }
                }

                // The exceeds-limit marker is hidden only for APPLICABLE; every other
                // applicability shows it.
                itemView.findViewById<View>(R.id.exceedsLimit).visibility = when(s.applicability) {
                    SelvaLorViewModel.Applicability.APPLICABLE -> View.GONE
                    else -> View.VISIBLE
                }

                statusesViewGroup.addView(itemView)
            }

        }

        private fun onStatusToggled(status: SelvaLorViewModel.Status, checkBox: CompoundButton, isChecked: Boolean) {
            // Forwards the row's shared list and its new checked value to the view model.
            viewModel.setListChecked(status.sharedList, isChecked)
        }
    }

    /**
     * Placeholder child shown when the state is null or matches none of the other branches in
     * handleState.
     */
    class BlankFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {

            return inflater.inflate(
                R.layout.shared_lists_status_blank_fragment,
                container,
                false
            )
        }
    }
}
