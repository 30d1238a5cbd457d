/*
 * Shows a Trakt integration button whose visibility follows the activity-scoped
 * CustomListsViewModel, and opens the Trakt OAuth activity when the button is tapped. onCreateView
 * inflates the layout and hides the button. onViewCreated then gets the view model and starts
 * observing, so updates arrive only after the button exists.
 */
package trakt

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import customlists.viewmodel.CustomListsViewModel
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import viewstate.Result

class TraktIntegrationFragment : Fragment() {
	private lateinit var viewModel: CustomListsViewModel

	private fun observeViewModel() {
		// Tied to the view lifecycle, so updates stop when the view is destroyed and resume on
		// re-creation.
		viewModel.liveData.observe(viewLifecycleOwner) {
			handleViewState(it)
		}
	}

	private fun handleViewState(state: Result) {
		// Only Loading shows the button; every other state leaves its visibility unchanged.
		when (state) {
			is Result.Loading -> integratedWithTraktButton.visibility = View.VISIBLE
			else -> {}
		}
	}

	private lateinit var integratedWithTraktButton: View

	private fun openTraktLogin(view: View) {
		startActivity(Intent(requireContext(), IntegrateTraktOAuthActivity::class.java))
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.layout_trakt_integration, container, false)
		integratedWithTraktButton = view.findViewById(R.id.integrate_with_trakt_button)
		// Hidden until the first Loading state arrives.
		integratedWithTraktButton.visibility = View.GONE
		integratedWithTraktButton.setOnClickListener { openTraktLogin(it) }
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// Scoped to the activity, so fragments of the same activity share this instance and its
		// state.
		viewModel = ViewModelProvider(requireActivity()).get(CustomListsViewModel::class.java)
		observeViewModel()
	}
}
