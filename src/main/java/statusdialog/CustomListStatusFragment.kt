/*
 * Shows a dialog with one checkbox per custom list so the user can pick which lists hold the given
 * medium. If there is an error or nothing to show, it falls back to an error-style view with retry
 * and close. The presenter reaches it through showCustomLists, showEmptyState and showErrorState,
 * or opens list creation or Trakt login, whose results lead back to onMediumSelected or
 * checkSignIn. Checkbox changes go straight to the presenter's selection. Apply switches to
 * APPLYING_CHANGES, locks both buttons and hands the medium to the presenter. An optional listener
 * is registered with the presenter while resumed and removed in onStop.
 */
package statusdialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import greenbits.moviepal.R
import app.di.ServiceLocator
import app.model.CustomList
import app.model.Medium
import app.ui.ErrorMessages
import app.trakt.auth.TraktStore
import com.google.firebase.analytics.FirebaseAnalytics
import customlists.CustomListsPresenter
import greenbits.moviepal.feature.custom_list.create.view.CreateCustomListActivity
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity

class CustomListStatusFragment : BaseStatusFragment<CustomList, CustomListStatusView, CustomListsPresenter>(),
    CustomListStatusView {

    companion object {
        /**
         * Assigns medium before the fragment is created, which the base onCreate needs on first
         * creation.
         */
        fun newInstance(medium: Medium) =
            CustomListStatusFragment().apply {
                this.medium = medium
            }
    }

    /**
     * Set and cleared from outside; the change reaches the presenter only at the next onResume.
     */
    private var listener: CustomListStatusListener? = null

    private lateinit var analytics: FirebaseAnalytics

    private lateinit var cancelButton: Button
    private lateinit var applyButton: Button

    /**
     * Reuses the error layout for both the failure and empty views. When isAllowedToRetry is
     * false, the description text is hidden. Retry re-runs checkSignIn and the cancel button
     * dismisses the dialog.
     */
    private fun renderContent(isAllowedToRetry: Boolean) {
        wrapper.removeAllViews()

        LayoutInflater.from(requireContext())
            .inflate(R.layout.status_error, wrapper, false)
            .also { errorView ->
                wrapper.addView(errorView)

                if (!isAllowedToRetry) {
                    errorView.findViewById<TextView>(R.id.errorDescriptionTextView)
                        .visibility = View.GONE
                }

                wrapper.findViewById<Button>(R.id.retryButton)
                    .also { retryButton ->
                        retryButton.setOnClickListener {
                            presenter.checkSignIn()
                        }
                    }

                cancelButton = wrapper.findViewById<Button>(R.id.cancelButton)
                    .also { closeButton ->
                        closeButton.setOnClickListener {
                            dismiss()
                        }
                    }
            }
    }

    override fun showEmptyState() {
        renderContent(false)
    }

    override fun showError(error: Throwable) {
        ErrorMessages.showErrorToast(requireContext(), error)
        dismiss()
    }

    override fun showErrorState() {
        renderContent(true)
    }

    /**
     * After sign-in succeeds, reloads the lists for the same medium.
     */
    override fun showLoggedIn() = presenter.onMediumSelected(medium)

    override fun showCustomLists(customLists: MutableList<CustomList>) {
        // Keeps APPLYING_CHANGES if an apply is in progress, so a redraw during it still shows
        // both buttons disabled below.
        if (state != LoadState.APPLYING_CHANGES) state = LoadState.SHOWING_RESULTS

        wrapper.removeAllViews()

        LayoutInflater.from(requireContext())
            .inflate(R.layout.status_custom_lists, wrapper, false)
            .also { view ->
                wrapper.addView(view)

                val listContent = view.findViewById<ViewGroup>(R.id.listContent)
                bindCancelButton()
                bindApplyButton()

                if (state == LoadState.APPLYING_CHANGES) {
                    cancelButton.isEnabled = false
                    applyButton.isEnabled = false
                }

                customLists.forEach { list ->
                    (layoutInflater.inflate(R.layout.item_watchlist, requireView() as ViewGroup, false) as CheckBox)
                        .also { button ->
                            listContent.addView(button)
                            // The checked state is set before the listener is attached, so
                            // restoring it does not itself call selectList or deselectList.
                            button.isChecked = presenter.isSelected(list)
                            button.setOnCheckedChangeListener { _, isChecked ->
                                if (isChecked) {
                                    presenter.selectList(list)
                                } else {
                                    presenter.deselectList(list)
                                }
                            }
                            button.text = list.name
                        }
                }
            }
    }

    private fun bindApplyButton() {
        applyButton = wrapper.findViewById<Button>(R.id.applyButton)
            .also { button ->
                button.setOnClickListener {
                    // Marks the apply phase so later redraws from showCustomLists keep both
                    // buttons locked.
                    state = LoadState.APPLYING_CHANGES
                    cancelButton.isEnabled = false
                    applyButton.isEnabled = false

                    presenter.showListsFor(medium)
                }
            }
    }

    private fun bindCancelButton() {
        cancelButton = wrapper.findViewById<Button>(R.id.cancelButton)
            .also { button ->
                button.setOnClickListener {
                    cancelButton.isEnabled = false
                    applyButton.isEnabled = false

                    dismiss()
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Registers the listener when one is set and otherwise unregisters, so a listener removed
        // with clearListener is also dropped from the presenter.
        listener?.also {
            presenter.registerListener(it)
        } ?: presenter.unregisterListener()
    }

    override fun onStop() {
        presenter.unregisterListener()
        super.onStop()
    }

    override fun openCreateList() {
        // Request codes 1 and 2 are matched in onActivityResult.
        startActivityForResult(Intent(requireActivity(), CreateCustomListActivity::class.java), 1)
    }

    override fun openTraktLogin() {
        startActivityForResult(Intent(requireActivity(), IntegrateTraktOAuthActivity::class.java), 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK counts: a created list reloads the lists for the medium, and a finished
        // Trakt login re-checks sign-in. Any other result leaves the view as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            presenter.onMediumSelected(medium)
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            presenter.checkSignIn()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun createPresenter(savedInstanceState: Bundle?): CustomListsPresenter {
        // Each new presenter gets the shared sync repository and a TraktStore built on this
        // context.
        return CustomListsPresenter(ServiceLocator.syncRepository, TraktStore(requireContext()))
    }

    fun clearListener() {
        listener = null
    }

    fun setListener(listener: CustomListStatusListener) {
        this.listener = listener
    }
}
