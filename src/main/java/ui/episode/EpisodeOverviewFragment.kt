/*
 * Shows one episode's details: first-air date, its own rating, overview text and outside ratings,
 * plus taps that open the episode on outside sites. newInstance puts the show and episode into the
 * arguments, and onCreate reads them back, preferring saved state, before onCreateView builds the
 * views. onViewCreated then gets an activity-scoped ShowDetailViewModel and observes its
 * translation and OMDb data, which fill in the overview and outside ratings as they arrive. Each
 * link tap builds a URL, starts or hands off an intent, logs an analytics event, and shows a toast
 * if no app can handle it.
 */
package ui.episode

import greenbits.moviepal.R

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.model.Episode
import app.model.ImdbMedia
import app.model.Show
import app.model.Translation
import app.lorlavo.support.logScreenView
import app.lorlavo.support.DateFormats
import app.lorlavo.support.shareIntent
import app.showdetail3.ShowDetailViewModel
import app.ui.CountFormatter
import app.ui.RatingViewBinder
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

class EpisodeOverviewFragment : Fragment() {

    /**
     * Set in onCreate from arguments or saved state; every later callback reads it, so onCreate
     * must run first.
     */
    private lateinit var episode: Episode
    private lateinit var firstAiredView: TextView
    private lateinit var noOverviewView: TextView
    private lateinit var overviewView: TextView
    private lateinit var show: Show
    private lateinit var viewModel: ShowDetailViewModel
    /**
     * Created on first use (onResume or a click), once a context is available; NONE skips locking
     * because fragment callbacks run on the main thread.
     */
    private val analytics by lazy(LazyThreadSafetyMode.NONE) {
        FirebaseAnalytics.getInstance(requireContext())
    }
    private val countFormatter = CountFormatter()

    companion object Factory {
        // The keys "show" and "episode" must match those read in onCreate and written in
        // onSaveInstanceState.
        fun newInstance(show: Show, episode: Episode): EpisodeOverviewFragment {
            val fragment = EpisodeOverviewFragment()

            val args = Bundle()
            args.putSerializable("show", show)
            args.putSerializable("episode", episode)
            fragment.arguments = args

            return fragment
        }
    }

    private fun bindRatings(view: View) {
        // The rating gets one decimal in the default locale: 8.46 becomes "8.5", or "8,5" where a
        // comma is the decimal mark.
        view.findViewById<TextView>(R.id.rating).text =
            String.format(Locale.getDefault(), "%.1f", episode.rating)
        // Missing votes count as 0, so the line still reads as a count followed by the ratings
        // label.
        view.findViewById<TextView>(R.id.votes).text = "${countFormatter.format(episode.votes ?: 0)} ${getString(R.string.title_ratings)}"
    }

    private fun applyBottomInsets(view: View) {
        // Sets the overview's bottom margin to the system-bar inset so the text is not hidden
        // under the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(
            view.findViewById(R.id.interaction_list_overview)
        ) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = systemBars.bottom
            // The insets are returned, not consumed, so other views still receive them.
            insets
        }

        // The placeholder gets the same margin, because only one of the two views is visible at a
        // time.
        ViewCompat.setOnApplyWindowInsetsListener(
            view.findViewById(R.id.textview_no_overview)
        ) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = systemBars.bottom
            insets
        }
    }

    private fun observeRatings() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
        // updateRatings' requireView has a view to use.
        viewModel.getOmdbResult().observe(viewLifecycleOwner) { imdbMedia ->
            updateRatings(imdbMedia)
        }
    }

    private fun observeOverview() {
        viewModel.getTranslation().observe(viewLifecycleOwner) { translation ->
            updateOverview(translation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over the arguments after recreation. Both sources must hold both keys,
        // or the cast of a missing value throws.
        if (savedInstanceState != null) {
            show = savedInstanceState.getSerializable("show") as Show
            episode = savedInstanceState.getSerializable("episode") as Episode
        } else {
            show = requireArguments().getSerializable("show") as Show
            episode = requireArguments().getSerializable("episode") as Episode
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_episode_overview,
            container,
            false
        )

        overviewView = view.findViewById(R.id.interaction_list_overview)
        noOverviewView = view.findViewById(R.id.textview_no_overview)
        firstAiredView = view.findViewById(R.id.firstAired)

        // With no air date, a dash is shown instead of a formatted date.
        val firstAired = episode.firstAired?.let { DateFormats.mediumDateFormatter().format(it) } ?: "—"
        firstAiredView.text = firstAired

        bindRatings(view)
        applyBottomInsets(view)
        setupTraktClick(view)
        setupImdbClick(view)
        setupRottenTomatoesClick(view)
        setupMetacriticClick(view)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Logged on every resume, so returning to this screen counts as a new view.
        analytics.logScreenView("Overview", episode)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        savedInstanceState.putSerializable("show", show)
        savedInstanceState.putSerializable("episode", episode)
    }

    private fun setScoreText(view: TextView, provider: () -> Int?) {
        // If the provider gives null, let yields null and the elvis runs the lambda: 74 shows as
        // "74", null as "—".
        provider()?.let { value ->
            view.text = String.format(Locale.getDefault(), "%d", value)
        } ?: {
            view.text = "—"
        }()
    }

    private fun setupImdbClick(view: View) {
        // Without this value no listener is attached, so tapping the IMDb view does nothing.
        if(episode.imageUrl != null) {
            val imdb = view.findViewById<View>(R.id.interaction_imdb)
            imdb.setOnClickListener {
                try {
                    val imdbUrl = Uri.parse("https://www.imdb.com/title/${episode.imageUrl}")
                    val intent = Intent(Intent.ACTION_VIEW, imdbUrl)
                    // Handed to shareIntent with the share title instead of going to
                    // startActivity, unlike the Metacritic and Rotten Tomatoes links.
                    shareIntent(requireContext(), intent, getString(R.string.title_share))

                    analytics.logEvent("episode_opened_in_imdb", null)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        requireContext(),
                        R.string.phrase_app_missing,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun setupMetacriticClick(view: View) {
        val metacriticView = view.findViewById<View>(R.id.interaction_metacritic)

        metacriticView.setOnClickListener {
            try {
                // The title is URL-encoded and the show year is both range bounds. Title "Pilot"
                // with year 2008 gives
                // .../search/all/Pilot/results?date_range_from=2008&date_range_to=2008&search_type=advanced.
                val metascoreUri = Uri.parse(
                    "http://www.metacritic.com/search/all/${Uri.encode(episode.title)}/" +
                        "results?date_range_from=${show.year}" +
                        "&date_range_to=${show.year}" +
                        "&search_type=advanced"
                )
                val intent = Intent(Intent.ACTION_VIEW, metascoreUri)

                // Throws ActivityNotFoundException when no app handles the URI, so the event below
                // is logged only on success.
                startActivity(intent)

                analytics.logEvent("episode_opened_in_metacritic", null)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), R.string.phrase_app_missing, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun setupRottenTomatoesClick(view: View) {
        view.findViewById<View>(R.id.interaction_rotten_tomatoes).setOnClickListener {
            try {
                // A plain title search, so it may match several titles with the same name.
                val rottenTomatoesUri = Uri.parse(
                    "https://www.rottentomatoes.com/search/?search=${Uri.encode(episode.title)}"
                )
                val intent = Intent(Intent.ACTION_VIEW, rottenTomatoesUri)
                startActivity(intent)

                analytics.logEvent("episode_opened_in_rotten_tomatoes", null)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    R.string.phrase_app_missing,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun setupTraktClick(view: View) {
        view.findViewById<View>(R.id.interaction_trakt).setOnClickListener {
            try {
                val traktUrl = Uri.parse(
                    "https://trakt.tv/shows/${show.slug}/" +
                        "seasons/${episode.season}/episodes/${episode.number}"
                )
                val intent = Intent(Intent.ACTION_VIEW, traktUrl)
                shareIntent(requireContext(), intent, getString(R.string.title_share))

                analytics.logEvent("episode_opened_in_trakt", null)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    R.string.phrase_app_missing,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        val factory = ShowDetailViewModel.ViewModelFactory(
            show = show,
            episode = episode,
            mediaImageCache = ServiceLocator.configStore,
            traktStoreRepository = ServiceLocator.remoteRepository,
            showsRepository = ServiceLocator.syncManager,
        )

        // Scoped to the activity, so other fragments of that activity share this instance; the
        // factory is used only when none exists yet.
        viewModel = ViewModelProvider(activity, factory)[ShowDetailViewModel::class.java]

        // Called after the view fields are set, since both observers write into those views.
        observeOverview()
        observeRatings()
    }

    private fun updateRatings(imdbMedia: ImdbMedia?) {
        val view = requireView()

        // IMDb score and votes
        view.findViewById<TextView>(R.id.imdb_rating).text = imdbMedia?.imdbRating?.let {
            String.format(Locale.getDefault(), "%.1f", it)
        } ?: "—"
        view.findViewById<TextView>(R.id.imdb_votes).apply {
            // With no vote count the votes view is hidden instead of showing a placeholder.
            imdbMedia?.votes?.let {
                text = "${countFormatter.format(it)} ${getString(R.string.title_ratings)}"
            } ?: {
                visibility = View.GONE
            }()
        }

        // RottenTomatoes and Metacritic scores
        RatingViewBinder.bindRatingBadge(
            v = view,
            ratingFunction = { imdbMedia?.rottenTomatoesRating }
        )

        // Metacritic's score is an integer, so it is shown without decimals, or as a dash when
        // missing.
        setScoreText(
            view = view.findViewById(R.id.metascore),
            provider = { imdbMedia?.metacriticRating }
        )
    }

    private fun updateOverview(translation: Translation) {
        // The translated overview is used when present; otherwise the episode's own overview is
        // the fallback.
        val overview = translation.overview ?: episode.overview

        when {
            // Only the empty string selects the "no overview" placeholder; any other text is shown
            // and the placeholder hidden.
            overview != "" -> {
                overviewView.visibility = View.VISIBLE
                overviewView.text = overview
                noOverviewView.visibility = View.GONE
            }
            else -> {
                overviewView.visibility = View.GONE
                noOverviewView.visibility = View.VISIBLE
            }
        }
    }
}
