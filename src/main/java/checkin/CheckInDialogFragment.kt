/*
 * Shows a dialog for checking in a movie or episode, wires its buttons to a CheckInViewModel and
 * reacts to the view model's LiveData. onCreate restores the item and gets the view model.
 * onCreateDialog builds the view and starts the observers. onStart then attaches the
 * positive-button handler, which reads the typed country code and submits. A
 * NotIntegratedWithTrakt result opens a prompt that launches the OAuth activity, and a successful
 * return from that activity submits again. Success shows a toast, logs an analytics event and
 * closes the dialog.
 */
package checkin

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import app.checkin.CheckInResult
import app.checkin.CheckInViewModel
import app.model.Episode
import app.model.Medium
import app.model.TitleDetails
import app.ui.ErrorMessages
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity

class CheckInDialogFragment : DialogFragment() {
    /**
     * Set in onCreate from the saved state when present, otherwise from the arguments that
     * newInstance fills under the same "item" key.
     */
    private lateinit var item: Medium
    private lateinit var viewModel: CheckInViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because AlertDialog attaches this view itself through setView.
        val view = layoutInflater.inflate(R.layout.dialog_check_in, null)

        showCheckInPrompt(view)

        val checkIn = view.findViewById<Button>(R.id.check_in)
        checkIn.setOnClickListener(::onCheckInClick)

        // Each observer uses the fragment as lifecycle owner, so callbacks stop when the fragment
        // is destroyed.
        observeCheckInState()
        observeCheckInResult()
        observeVisibility(checkIn)

        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.options_menu_item_check_in)
            .setView(view)
            .setPositiveButton(R.string.options_menu_item_check_in, null)
            .setNegativeButton(R.string.cancel, null)

        return builder.create()
    }

    // Shows the check-in hint only the first time the dialog is opened
    private fun showCheckInPrompt(view: View) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        if (!preferences.getBoolean("check_in_prompt_shown", false)) {
            view.findViewById<View>(R.id.check_in_prompt).visibility = View.VISIBLE
            preferences.edit().putBoolean("check_in_prompt_shown", true).apply()
        }
    }

    /**
     * Only Success closes the dialog; the other outcomes leave it open so the user can retry or
     * finish Trakt integration.
     */
    private fun handleCheckInState(checkInState: CheckInResult) {
        when(checkInState) {
            is CheckInResult.NotIntegratedWithTrakt -> showOAuthPrompt()
            is CheckInResult.Success -> {
                val toast = Toast.makeText(requireContext(), R.string.check_in_succeeded, Toast.LENGTH_SHORT)
                toast.show()

                val analytics = FirebaseAnalytics.getInstance(requireContext())
                analytics.logEvent("checked_in", null)

                dismiss()
            }
            is CheckInResult.Error -> ErrorMessages.showErrorToast(requireContext(), checkInState.error)
            is CheckInResult.CheckInAlreadyInProgress -> Toast.makeText(requireContext(), R.string.check_in_in_progress, Toast.LENGTH_SHORT).show()
        }
    }

    private fun observeVisibility(checkIn: Button) {
        viewModel.alreadyCheckedIn.observe(this) { checkedIn ->
            updateVisibility(checkIn, checkedIn)
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden check-in button takes no space in the layout.
     */
    private fun updateVisibility(v: Button, visible: Boolean) {
        v.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only asks the view model to fetch countries; a failure comes back through countriesResult
     * and is handled in showCheckInError.
     */
    private fun onCheckInClick(v: View) {
        viewModel.fetchCountries()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches startOAuthActivity; if the user cancels the OAuth screen, nothing
        // is submitted.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            submitCheckIn()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved state takes priority, so the item is kept across recreation even when
        // arguments are present.
        item = if (savedInstanceState != null) {
            savedInstanceState.getSerializable("item") as Medium
        } else {
            requireArguments().getSerializable("item") as Medium
        }
        viewModel = ViewModelProvider(this, CheckInViewModel.Factory()).let { provider -> provider[CheckInViewModel::class.java] }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("item", item)
    }

    override fun onStart() {
        super.onStart()

        // getButton returns a button only once the dialog is shown, which super.onStart does, so
        // this must run after it.
        val dialog = requireDialog() as AlertDialog
        val oauth: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        oauth.setOnClickListener(::onOAuthClick)

        observeButtonEnabled(oauth)
    }

    private fun onOAuthClick(v: View) {
        submitCheckIn()
    }

    private fun showOAuthPrompt() {
        val oauth = Intent(requireContext(), IntegrateTraktOAuthActivity::class.java)
        AlertDialog.Builder(requireContext())
            .setPositiveButton(R.string.check_in_integrate_trakt) { _, _ -> startOAuthActivity(oauth) }
            .setNegativeButton(R.string.cancel, null)
            .setMessage(getString(R.string.check_in_confirmation_message))
            .show()
    }

    private fun startOAuthActivity(oauth: Intent) {
        startActivityForResult(oauth, 1)
    }

    private fun submitCheckIn() {
        // The field is read from the live dialog at submit time; a blank entry such as "  " is
        // sent as null.
        val countryCode = (requireDialog().findViewById<View>(R.id.country_code) as EditText).text.toString()
        viewModel.checkIn(item, if (countryCode.isBlank()) null else countryCode)
    }

    private fun observeCheckInResult() {
        viewModel.countriesResult.observe(this) { result -> showCheckInError(result) }
    }

    private fun showCheckInError(result: Result<Unit>) {
        if (result.isFailure) {
            // The !! cannot fail here because a failed Result always carries its exception.
            ErrorMessages.createErrorToast(requireContext(), R.string.oauth_check_in_failed, result.exceptionOrNull()!!)
        }
    }

    private fun observeButtonEnabled(oauth: Button) {
        viewModel.canCheckIn.observe(this) {
            enabled -> setButtonEnabled(oauth, enabled)
        }
    }

    private fun setButtonEnabled(oauth: Button, enabled: Boolean) {
        oauth.isEnabled = enabled
    }

    private fun observeCheckInState() {
        viewModel.checkInResult.observe(this) { checkInState -> handleCheckInState(checkInState) }
    }

    companion object {
        @JvmStatic
        fun newInstance(item: Medium): CheckInDialogFragment {
            // Only TitleDetails and Episode are accepted; any other Medium throws before a
            // fragment is created.
            if (item !is TitleDetails && item !is Episode) {
                throw IllegalArgumentException("Check in is supported for movies / episodes only")
            }

            val fragment = CheckInDialogFragment()

            val args = Bundle()
            args.putSerializable("item", item)
            fragment.arguments = args

            return fragment
        }
    }
}
