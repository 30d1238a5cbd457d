package app.overview

import greenbits.moviepal.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.model.Season
import app.model.Show
import app.model.Translation
import app.lorlavo.support.logScreenView
import app.ui.seasondetail.SeasonDetailViewModel
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * A simple [Fragment] subclass.
 * Use the [OverviewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OverviewFragment : Fragment() {

    // viewmodel data
    private lateinit var show: Show
    private lateinit var season: Season

    /**
     * do operations on fragment creation
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // get data either from savedInstanceState to restore the fragment data or get data from arguments
        show = (savedInstanceState?.getSerializable(SHOW_KEY)
            ?: requireArguments().getSerializable(SHOW_KEY)) as Show
        // A saved state takes precedence over arguments, so the restored show and season win after
        // recreation. Without either, requireArguments throws, or the cast to Season fails on a
        // missing key.
        season = (savedInstanceState?.getSerializable(SEASON_KEY)
            ?: requireArguments().getSerializable(SEASON_KEY)) as Season
    }

    /**
     * inflate the view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // grab fields from UI
        val overviewse_text = view.findViewById<TextView>(R.id.overviewse_text)
        // Both views are looked up once per view creation. The observer below captures them, so
        // they always belong to the current view.
        val no_overview_text = view.findViewById<TextView>(R.id.no_overview_text)

        // Each text view gets its own insets listener so that its bottom margin clears the system
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.overviewse_text)) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // apply the bottom inset as a bottom margin to the view
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.bottomMargin = insets.bottom

            // The insets are returned unconsumed so other views in the hierarchy still receive
            // them.
            windowInsets
        }

        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.no_overview_text)) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // apply the bottom inset as a bottom margin to the view
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.bottomMargin = insets.bottom

            windowInsets
        }

        // connect with viewmodel, with shared viewmodel of the SeasonDetail
        val seasonDetailViewModel = ViewModelProvider(
            requireActivity(),
            SeasonDetailViewModel.SeasonDetailViewModelFactory(
                show,
                season,
                ServiceLocator.instance.configStore,
                TraktClientHolder.instance.service
            )
        )[SeasonDetailViewModel::class.java]

        // observer the data of the viewmodel
        val combined = seasonDetailViewModel.getSeasonInfoData()
        // Observing with viewLifecycleOwner stops updates after the view is destroyed, while the
        // fragment itself may live on.
        combined.observe(
            viewLifecycleOwner
        ) { translation: Translation ->
            if (translation.overview != null) {
                // Exactly one of the two text views is visible at a time. A null overview shows
                // the fallback text instead.
                overviewse_text.visibility = View.VISIBLE
                no_overview_text.visibility = View.GONE
                overviewse_text.text = translation.overview
            } else {
                overviewse_text.visibility = View.GONE
                no_overview_text.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // start firebase to send screenview events to analytics
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // The event is logged on every resume, so returning to this screen counts again.
        firebaseAnalytics.logScreenView("Overview", season)
    }

    /**
     * The show and season are written back so that onCreate can restore them without the original
     * arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // save current data to the savedInstenace bundle on saving the fragment
        outState.putSerializable(SHOW_KEY, show)
        outState.putSerializable(SEASON_KEY, season)
    }

    companion object {
        // define data keys for the Serializable data
        private const val SHOW_KEY = "show"
        private const val SEASON_KEY = "season"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param show Show which was clicked
         * @param season Season which was clicked
         * @return A new instance of fragment OverviewFragment.
         */
        fun newInstance(show: Show, season: Season): OverviewFragment {
            // Use this method instead of a constructor with parameters, because the system
            // recreates fragments through the no-argument constructor and only the arguments
            // bundle survives.
            val fragment = OverviewFragment()
            val args = Bundle()
            args.putSerializable(SHOW_KEY, show)
            args.putSerializable(SEASON_KEY, season)
            fragment.arguments = args
            return fragment
        }
    }
}
