/*
 * Shows a Trakt-integration button and a create-list button, choosing which to show once, when the
 * view is created, from whether a Firebase user is signed in and a Trakt token is stored. A Trakt
 * click runs a chain of activities: login (request 1), then Trakt OAuth (request 2), then the
 * button is hidden and the host is notified. The create button opens the list-creation screen
 * (request 3), and the host is told when it succeeds. The host must be a CustomListsActivity,
 * because onCreateView rejects any other host and the result handler casts to it.
 */
package app.customlist4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.trakt.auth.TraktStore
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.feature.custom_list.create.view.CreateCustomListActivity
import greenbits.moviepal.feature.customlists.view.CustomListsActivity
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.login.view.LoginActivity

/**
 * UI with options to create a custom list and to integrate with Trakt.
 */
class CustomListsOptionsFragment : Fragment() {

    private lateinit var integrateWithTraktButton: Button
    private lateinit var createCustomListButton: FloatingActionButton

    /**
     * The create button gets a listener only when both flags are true. Otherwise it is hidden, and
     * in the wired case its visibility is left as the layout sets it.
     */
    private fun updateCreateListButton(isUserLoggedIn: Boolean, isTraktTokenExisting: Boolean) {
        if (isUserLoggedIn && isTraktTokenExisting) {
            createCustomListButton.setOnClickListener { onCreateListClick(this, it) }
        } else {
            createCustomListButton.visibility = View.GONE
        }
    }

    /**
     * Once a token exists the button is hidden, but it still gets a listener. The flags are
     * captured as they were at view creation, so with both true a click does nothing.
     */
    private fun setupTraktButton(isUserLoggedIn: Boolean, isTraktTokenExisting: Boolean) {
        if (isTraktTokenExisting) {
            integrateWithTraktButton.visibility = View.GONE
        }
        integrateWithTraktButton.setOnClickListener { onTraktButtonClick(isUserLoggedIn, this, isTraktTokenExisting, it) }
    }

    private fun openTraktOAuth() {
        // Request code 2 is what onActivityResult matches to finish the integration.
        startActivityForResult(Intent(activity, IntegrateTraktOAuthActivity::class.java), 2)
    }

    private fun openLogin() {
        // Request code 1: a successful login goes straight on to Trakt OAuth.
        startActivityForResult(Intent(activity, LoginActivity::class.java), 1)
    }

    /**
     * Only RESULT_OK results act, so a cancelled login or OAuth quietly ends the chain.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            openTraktOAuth()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A token now exists, so the integrate option is removed, just as setupTraktButton
            // would do on a fresh view.
            integrateWithTraktButton.visibility = View.GONE
            (activity as CustomListsActivity).onTraktIntegrated()
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            (activity as CustomListsActivity).onCustomListCreated()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host is checked before inflating, because the result handlers later cast the
        // activity without checking.
        if (activity !is CustomListsActivity) {
            throw RuntimeException("Can only be used with ${CustomListsActivity::class.java.simpleName}")
        }

        val view = inflater.inflate(R.layout.fragment_custom_list_options, container, false)

        // A null current user means signed out, and a null token means Trakt is not integrated
        // yet.
        val user = FirebaseAuth.getInstance().currentUser
        val tokenInfo = TraktStore(requireContext()).getTokenInfo()

        val isUserLoggedIn = user != null
        val isTraktTokenExisting = tokenInfo != null

        // Each button field is assigned before its setup helper runs, because the helpers read
        // these lateinit fields and would throw if called first.
        integrateWithTraktButton = view.findViewById(R.id.integrate_with_trakt)
        setupTraktButton(isUserLoggedIn, isTraktTokenExisting)

        createCustomListButton = view.findViewById(R.id.createListButton)
        updateCreateListButton(isUserLoggedIn, isTraktTokenExisting)

        return view
    }

    companion object {

        /**
         * Request code 3 makes onActivityResult call onCustomListCreated on the host.
         */
        private fun onCreateListClick(fragment: CustomListsOptionsFragment, view: View) {
            fragment.startActivityForResult(
                Intent(
                    fragment.activity,
                    CreateCustomListActivity::class.java
                ), 3
            )
        }

        private fun onTraktButtonClick(
            isUserLoggedIn: Boolean,
            fragment: CustomListsOptionsFragment,
            hasTraktToken: Boolean,
            view: View
        ) {
            // Login comes first whatever the token state, so a signed-out user with a token goes
            // to login and then to OAuth again.
            if (!isUserLoggedIn) {
                fragment.openLogin()
            } else if (!hasTraktToken) {
                fragment.openTraktOAuth()
            }
        }
    }
}
