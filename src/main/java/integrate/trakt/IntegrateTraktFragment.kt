/*
 * Shows a single button that starts the Trakt integration, and implements the two event-visitor
 * callbacks; it is also the view type given to BaseFragment. The presenter's ensureAuthLoaded runs
 * at creation and again once the OAuth screen returns RESULT_OK, and a button tap calls
 * ensureAuthRefreshed. A ShowButtonEvent makes the button visible. A StartOAuthEvent launches the
 * OAuth activity with request code 1, and onActivityResult checks for that same code.
 */
package integrate.trakt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.auth.presenter.TraktAuthPresenter
import app.di.ServiceLocator
import app.mvp.BaseFragment
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import integrate.trakt.TraktEvent.ShowButtonEvent
import integrate.trakt.TraktEvent.TraktEventVisitor as TraktAuthView
import integrate.trakt.TraktEvent.StartOAuthEvent

class IntegrateTraktFragment : BaseFragment<TraktAuthView, TraktAuthPresenter>(),
    TraktAuthView {

    /**
     * Assigned only in onCreateView, so any access before the view is inflated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var integrateWithTraktButton: Button

    private fun setupIntegrateButton() {
        integrateWithTraktButton.setOnClickListener(this::onIntegrateClick)
    }

    private fun onIntegrateClick(view: View) {
        presenter.ensureAuthRefreshed()
    }

    override fun createPresenter(): TraktAuthPresenter {
        return TraktAuthPresenter(ServiceLocator.remoteRepository)
    }

    override fun visitShowButton(event: ShowButtonEvent) {
        integrateWithTraktButton.visibility = View.VISIBLE
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 1 must match the code used in visitStartOAuth. A cancelled or failed OAuth result
        // skips the reload.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            presenter.ensureAuthLoaded()
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before onCreateView, so the button field is not yet assigned at this point.
        presenter.ensureAuthLoaded()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_integrate_trakt, container, false)
        integrateWithTraktButton = view.findViewById(R.id.integrate_with_trakt_button)
        setupIntegrateButton()
        return view
    }

    override fun visitStartOAuth(event: StartOAuthEvent) {
        // Request code 1 is the value that onActivityResult checks for.
        startActivityForResult(
            Intent(requireContext(), IntegrateTraktOAuthActivity::class.java),
            1
        )

    }

    companion object
}
