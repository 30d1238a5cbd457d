/*
 * Shows a dialog for picking Trakt users from a list loaded by FriendsViewModel, and hands the
 * chosen set to a listener when OK is pressed. The view model holds the selection: it is seeded
 * from the fragment arguments on first creation, and each checkbox toggle adds or removes a user
 * there. The dialog observes the view model's results and switches between loading, a list of user
 * rows, an empty view, or an error toast, showing OK and Cancel or only Close to match. Premium
 * status comes from an Application listener registered between onResume and onPause. A non-premium
 * user who selects more than one user gets OK disabled and an upsell view shown.
 */
package app.trakt.picker

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.di.PremiumStatusListener
import app.friends.FriendsViewModel
import app.model.TraktUser
import app.lorlavo.support.Result
import premium.PremiumStatus
import app.ui.ErrorMessages
import com.bumptech.glide.Glide
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import premium.view.PremiumFragment
import java.io.Serializable

class TraktUsersDialogFragment : DialogFragment(), PremiumStatusListener {

    private lateinit var loadingIndicator: ProgressBar
    private lateinit var traktUsersLayout: ViewGroup
    private lateinit var positiveButton: Button
    private lateinit var viewModel: FriendsViewModel
    private var premiumStatus: PremiumStatus? = null
    /**
     * Receives viewModel.selectedUsers when OK is pressed; while null, confirming does nothing.
     */
    private var selectionListener: ((Set<TraktUser>) -> Unit)? = null

    fun setSelectionListener(listener: ((Set<TraktUser>) -> Unit)?) {
        selectionListener = listener
    }

    /**
     * Called through the Application listener while the fragment is resumed, so the OK state
     * follows premium changes.
     */
    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        this.premiumStatus = premiumStatus
        updatePositiveButton()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = layoutInflater.inflate(R.layout.fragment_trakt_users, null)
        loadingIndicator = dialogView.findViewById(R.id.loading_indicator)
        traktUsersLayout = dialogView.findViewById(R.id.trakt_users_layout)
        dialogView.findViewById<View>(R.id.info_button).setOnClickListener(::showInfoDialog)
        // These locals are captured by the observer below but only assigned after show(); LiveData
        // delivers to an observer only once its owner is started, which comes after onCreateDialog
        // returns, so the buttons are set by then.
        lateinit var neutralButton: Button
        lateinit var negativeButton: Button
        // viewModel must already be assigned, which holds because onCreate runs before
        // onCreateDialog.
        viewModel.results.observe(this) { result ->
            applyResourceState(negativeButton, neutralButton, dialogView, result)
        }
        // show() rather than create(), so that the dialog's buttons exist when they are looked up below
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setTitle(R.string.watchlist_trakt_change_users)
            .setPositiveButton(R.string.action_ok, ::onConfirmClicked)
            .setNegativeButton(R.string.action_cancel, null)
            .setNeutralButton(R.string.action_close, null)
            .show()
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        // While results load, only Cancel is visible.
        positiveButton.visibility = View.GONE
        neutralButton.visibility = View.GONE
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, FriendsViewModel.Factory()).get(
            FriendsViewModel::class.java
        )
        // Seeds the selection only on first creation; after recreation the view model keeps its
        // own selection, so seeding again is skipped.
        if (savedInstanceState == null) {
            val initialUsers =
                requireArguments().getSerializable(KEY_INITIAL_USERS) as Collection<TraktUser>
            for (user in initialUsers) {
                viewModel.addSelectedUser(user)
            }
        }
    }

    /**
     * Only Success and Error change the views; null or any other result leaves the current state
     * as is.
     */
    private fun applyResourceState(
        negativeButton: Button,
        neutralButton: Button,
        dialogView: View,
        result: Result<Set<TraktUser>>?
    ) {
        if (result is Result.Success) {
            loadingIndicator.visibility = View.GONE
            // Clears old rows so a re-delivered result does not add a second copy of the list.
            traktUsersLayout.removeAllViews()
            val users = result.result
            if (!users.isEmpty()) {
                addUserRows(users)
                positiveButton.visibility = View.VISIBLE
                negativeButton.visibility = View.VISIBLE
                neutralButton.visibility = View.GONE
            } else {
                dialogView.findViewById<View>(R.id.empty_view).visibility = View.VISIBLE
                positiveButton.visibility = View.GONE
                negativeButton.visibility = View.GONE
                neutralButton.visibility = View.VISIBLE
            }
        } else if (result is Result.Error) {
            loadingIndicator.visibility = View.GONE
            // Close replaces OK and Cancel so the user can still dismiss the dialog after a
            // failure.
            ErrorMessages.showErrorToast(requireContext(), result.error)
            positiveButton.visibility = View.GONE
            negativeButton.visibility = View.GONE
            neutralButton.visibility = View.VISIBLE
        }
    }

    private fun onConfirmClicked(dialog: DialogInterface, which: Int) {
        selectionListener?.invoke(viewModel.selectedUsers)
    }

    private fun showInfoDialog(v: View) {
        val upsellDialog = PremiumFragment()
        // The child fragment manager ties the upsell dialog to this dialog's lifecycle.
        upsellDialog.show(childFragmentManager, null)
    }

    private fun addUserRows(users: Set<TraktUser>) {
        for (user in users) {
            val userRow: View = layoutInflater.inflate(R.layout.list_trakt_user, traktUsersLayout, false)
            traktUsersLayout.addView(userRow)
            bindUserRow(userRow, user)
        }
    }

    private fun bindUserRow(userRow: View, user: TraktUser) {
        val userImage = userRow.findViewById<ImageView>(R.id.user_image)
        Glide.with(userImage).load(user.avatarUrl).into(userImage)
        val userName = userRow.findViewById<TextView>(R.id.user_name)
        if (viewModel.isCurrentUser(user)) {
            userName.text = getString(R.string.user_you, user.name ?: user.slug)
        } else {
            userName.text = user.name ?: user.slug
        }
        val userChecker = userRow.findViewById<CheckBox>(R.id.user_checkbox)
        // The box is checked before its listener is attached, so restoring a selected user does
        // not call addSelectedUser again or update the OK button.
        if (viewModel.selectedUsers.contains(user)) {
            userChecker.performClick()
        }
        userChecker.setOnCheckedChangeListener { compoundButton, selected ->
            onUserCheckedChanged(user, compoundButton, selected)
        }
        // Tapping anywhere on the row toggles the box, which then runs the checked-change
        // listener.
        userRow.setOnClickListener { v: View ->
            onRowClicked(userChecker, v)
        }
    }

    private fun onUserCheckedChanged(user: TraktUser, button: CompoundButton, selected: Boolean) {
        if (selected) {
            viewModel.addSelectedUser(user)
        } else {
            viewModel.removeSelectedUser(user)
        }
        updatePositiveButton()
    }

    private fun onRowClicked(userChecker: CheckBox, v: View) {
        userChecker.performClick()
    }

    private fun updatePositiveButton() {
        // Looks up the upsell view in the dialog's own view; requireDialog throws if no dialog
        // exists.
        val upsell = requireDialog().findViewById<View>(R.id.premium_view)
        val selectedUsers = viewModel.selectedUsers
        // For example, NOT_PREMIUM with 2 users selected disables OK, while 1 user, or a status
        // not yet delivered (null), keeps it enabled.
        if (premiumStatus == PremiumStatus.NOT_PREMIUM && selectedUsers.size > 1) {
            positiveButton.isEnabled = false
            upsell.visibility = View.VISIBLE
        } else {
            positiveButton.isEnabled = true
            upsell.visibility = View.GONE
        }
    }

    /**
     * Unregisters here to match the registration in onResume, so updates arrive only while
     * resumed.
     */
    override fun onPause() {
        (requireActivity().application as Application).removePremiumListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity().application as Application).addPremiumListener(this)
    }

    companion object {
        private const val KEY_INITIAL_USERS = "initial_users"

        @JvmStatic
        fun create(initialUsers: Set<TraktUser>): TraktUsersDialogFragment {
            val fragment = TraktUsersDialogFragment()
            val args = Bundle()
            // The cast fails at runtime if the set's class is not Serializable.
            args.putSerializable(KEY_INITIAL_USERS, initialUsers as Serializable)
            fragment.arguments = args
            return fragment
        }
    }
}
