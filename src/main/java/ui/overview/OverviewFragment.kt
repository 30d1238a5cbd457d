/*
 * Shows one TV show's details: genres, runtimes, status, air date, score, overview text, outside
 * ratings, and buttons that open the show on Netflix, Trakt, IMDb, Rotten Tomatoes and Metacritic.
 * The Show arrives in the fragment arguments, or in saved state, and feeds two view models. A
 * fragment-scoped one supplies ratings to bindRatingViews, and an activity-scoped one supplies
 * translations to bindOverview. Premium status comes through a listener that is registered in
 * onResume and removed in onPause. That status decides whether the banner ad shows and whether a
 * preloaded interstitial comes before Netflix opens. Similar shows live in a tagged child
 * fragment, which is reused when it already exists.
 */
package ui.overview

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
import app.ui.CountFormatter
import app.ui.RatingViewBinder
import app.lorlavo.support.logScreenView
import app.lorlavo.support.AppHelper
import app.lorlavo.support.DateFormats
import app.lorlavo.support.shareIntent
import app.model.ImdbMedia
import app.model.Show
import app.model.Translation
import app.di.PremiumStatusListener
import app.di.ServiceLocator
import app.showdetail2.ShowDetailViewModel
import app.auth.TraktClientHolder
import app.omdb.data.OmdbClientProvider
import app.brivilio.AbstractMediaFragment
import app.welvofen.WelvoFenScreen
import showdetails.viewmodel.ShowDetailsViewModel
import premium.PremiumStatus
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.conf.Application
import java.util.Locale

class OverviewFragment : Fragment(), PremiumStatusListener {

    /**
     * Set in onCreate and read by nearly every other method, so nothing that touches it may run
     * before onCreate.
     */
    private lateinit var show: Show
    private lateinit var episodeRuntimeView: TextView
    private lateinit var statusView: TextView
    private lateinit var firstAiredView: TextView
    private lateinit var overviewView: TextView
    private lateinit var showViewModel: ShowDetailViewModel
    /**
     * Stays null until a load succeeds and goes back to null after a failed load; onNetflixClick
     * then opens Netflix directly.
     */
    private var interstitialAd: InterstitialAd? = null
    private lateinit var genresView: TextView
    private lateinit var openInNetflixButton: View
    /**
     * Null until the application delivers the first status; while it is null the Netflix button
     * skips the ad.
     */
    private var premiumStatus: PremiumStatus? = null
    private lateinit var showOverviewViewModel: ShowDetailsViewModel
    /**
     * Shared by the runtime label and the IMDb vote count.
     */
    private var durationFormatter = CountFormatter()
    /**
     * Built on first use because createAnalytics needs an attached context; NONE skips locking,
     * and every access here comes from lifecycle or click callbacks on the main thread.
     */
    private val analytics: Lazy<FirebaseAnalytics> = lazy(LazyThreadSafetyMode.NONE) { createAnalytics() }

    companion object {
        /**
         * The "show" key must match the one read in onCreate and written in onSaveInstanceState.
         */
        fun newInstance(show: Show): OverviewFragment {
            val dialog = OverviewFragment()
            val args = Bundle()
            args.putSerializable("show", show)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are checked first; saved state is consulted only when they lack the key, and
        // the !! throws if neither holds it.
        show = (requireArguments().getSerializable("show")
            ?: savedInstanceState!!.getSerializable("show")) as Show

        val repository = OmdbClientProvider.repository
        // Scoped to this fragment, so the same instance, with its loaded ratings, is returned
        // after the fragment is recreated.
        val factory = ShowDetailsViewModel.ShowDetailsViewModelFactory(show, repository)
        showOverviewViewModel = ViewModelProvider(this, factory).get(
            ShowDetailsViewModel::class.java
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("show", show)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_show_overview, container, false)

        genresView = view.findViewById(R.id.genres)
        episodeRuntimeView = view.findViewById(R.id.episode_runtime)
        statusView = view.findViewById(R.id.status)
        firstAiredView = view.findViewById(R.id.first_aired)
        overviewView = view.findViewById(R.id.overview)

        // Joins localized labels, e.g. Drama and Crime give "Drama, Crime"; the empty check is
        // needed because reduce throws on an empty list.
        genresView.text = if (show.genres.isEmpty()) {
            ""
        } else show.genres.map { genre -> getString(genre.labelRes) }.reduce { acc, next -> "$acc, $next" }

        // A runtime of 45 becomes "45'", and a missing runtime leaves the label blank.
        episodeRuntimeView.text = show.episodeRuntime?.let { "%d'".format(Locale.getDefault(), it.toInt()) } ?: ""
        statusView.text = show.status?.let { getString(it.labelResId) }
        // A missing date shows a dash rather than a blank.
        firstAiredView.text = show.firstAired?.let { DateFormats.mediumDateFormatter().format(it) } ?: "—"

        bindScore(view)
        bindRuntime(view)

        setupNetflixButton(view)
        loadInterstitialAd()
        setupTraktButton(view)

        setupImdbButton(view)
        setupRottenTomatoesButton(view)
        setupMetacriticButton(view)
        applyWindowInsets(view)

        // The observer is bound to viewLifecycleOwner, so it is dropped with the view and added
        // again for each new view.
        observeRatings()

        loadSimilarShows()

        return view
    }

    private fun loadSimilarShows() {
        val service = TraktClientHolder.service
        val filter = SimilarShowsFilter(service, show.traktId)

        val tag = "similar shows"
        // After recreation the child manager restores the tagged fragment, so only its filter is
        // refreshed instead of adding a second copy.
        val fragment = childFragmentManager.findFragmentByTag(tag) as AbstractMediaFragment<*>?
            ?: run {
                val f = createSimilarShowsFragment()
                f.setMediaFilter(filter)
                childFragmentManager.beginTransaction()
                    .replace(R.id.similar_shows, f, tag)
                    .commit()
                // This return leaves loadSimilarShows itself, so the new fragment is not given its
                // filter twice.
                return
            }

        fragment.setMediaFilter(filter)
    }

    private fun createSimilarShowsFragment() = WelvoFenScreen()

    override fun onResume() {
        super.onResume()
        (requireActivity().application as Application).addPremiumListener(this)
        getAnalytics().logScreenView("Overview", show)
    }

    override fun onPause() {
        (requireActivity().application as Application).removePremiumListener(this)
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        // Scoped to the activity, so the factory is used only when no instance exists yet, and
        // later calls get the existing one.
        showViewModel = ViewModelProvider(activity,
                ShowDetailViewModel.ShowDetailViewModelFactory(show, ServiceLocator.syncManager, ServiceLocator.remoteRepository)
        )
                .get(ShowDetailViewModel::class.java)

        observeOverview()
    }

    private fun observeOverview() {
        showViewModel.showTranslationsLiveData.observe(viewLifecycleOwner) { bindOverview(it) }
    }

    private fun bindOverview(translation: Translation?) {
        // A translated overview wins; a null translation or a null translated overview falls back
        // to the show's own text.
        overviewView.text = translation?.overview ?: show.overview
    }

    private fun setOptionalIntText(
            textView: TextView,
            valueSupplier: () -> Int?
    ) {
        // A value of 74 gives "74", and null gives "—".
        valueSupplier.invoke()
                ?.let { textView.text = "%d".format(it) }
                ?: let { textView.text = "—" }
    }

    private fun observeRatings() {
        showOverviewViewModel.ratings.observe(viewLifecycleOwner) { bindRatingViews(it) }
    }

    private fun bindRatingViews(rating: ImdbMedia?) {
        // The observer that calls this fires only while the view lifecycle is active, so the root
        // view exists here.
        val binder = requireView()

        val imdbRatingView = binder.findViewById<TextView>(R.id.imdb_rating)
        if (rating?.imdbRating != null) {
            // Uses the default locale, so 8.25 shows as "8.3", or "8,3" where the comma is the
            // decimal mark.
            imdbRatingView.text = "%.1f".format(Locale.getDefault(), rating.imdbRating)
        } else {
            imdbRatingView.text = "—"
        }

        val voteCountView = binder.findViewById<TextView>(R.id.imdb_votes)
        if (rating?.votes != null) {
            // The formatted count is followed by the localized word for votes; with no count the
            // view is hidden.
            voteCountView.text = "%s %s".format(
                    durationFormatter.format(rating.votes!!),
                    getString(R.string.votes)
            )
        } else {
            voteCountView.visibility = View.GONE
        }

        // The Rotten Tomatoes value feeds the badge, and getRatingCount supplies the Metacritic
        // score to the text view below.
        RatingViewBinder.bindRatingBadge(binder) { getRatingValue(rating) }
        val metacriticRating = binder.findViewById<TextView>(R.id.metacritic)
        setOptionalIntText(metacriticRating) { getRatingCount(rating) }
    }

    private fun getRatingCount(rating: ImdbMedia?): Int? {
        return rating?.metacriticRating
    }

    private fun getRatingValue(rating: ImdbMedia?): Int? {
        return rating?.rottenTomatoesRating
    }

    private fun bindScore(view: View) {
        view.findViewById<TextView>(R.id.score).text = "%.1f".format(Locale.getDefault(), show.rating)
    }

    private fun bindRuntime(view: View) {
        // A null runtime is formatted as 0 before the apostrophe is appended.
        view.findViewById<TextView>(R.id.runtime).text =
                "%s'".format(durationFormatter.format(show.runtime ?: 0))
    }

    private fun setupNetflixButton(view: View) {
        openInNetflixButton = view.findViewById(R.id.open_in_netflix)
        // Exact, case-sensitive match on the network name; any other value, including null, hides
        // the button.
        if (show.network == "Netflix") {
            openInNetflixButton.visibility = View.VISIBLE
            openInNetflixButton.setOnClickListener(this::onNetflixClick)
        } else {
            openInNetflixButton.visibility = View.GONE
        }
    }

    // Non-premium users see the interstitial first; Netflix opens once it is dismissed.
    private fun onNetflixClick(view: View) {
        val premiumStatus = premiumStatus
        if (premiumStatus == PremiumStatus.NOT_PREMIUM) {
            // show returns Unit, so the Elvis branch runs only when no interstitial has loaded.
            interstitialAd?.show(requireActivity()) ?: openInNetflix()
        } else {
            openInNetflix()
        }
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // Attached to the ad in onAdLoaded, so dismissing the ad is what leads on to Netflix.
        val listener = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                openInNetflix()
            }
        }
        // The load is asynchronous, and its callbacks set or clear interstitialAd; a click before
        // the load finishes opens Netflix directly.
        InterstitialAd.load(requireContext(), getString(R.string.interstitial_ad_id), adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(interstitial: InterstitialAd) {
                        interstitialAd = interstitial
                        interstitial.fullScreenContentCallback = listener
                    }
                })
    }

    private fun openInNetflix() {
        try {
            // The show title becomes the q parameter of a Netflix search URL.
            val query = AppHelper.buildQueryString(
                    listOf("q" to show.title)
            )

            startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.netflix.com/search?$query"))
            )
            // Logged only when startActivity returns without throwing.
            getAnalytics().logEvent("show_opened_in_netflix", null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.cannot_open_resource, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupMetacriticButton(view: View) {
        view.findViewById<View>(R.id.open_in_metacritic).setOnClickListener(this::openMetacritic)
    }

    private fun openMetacritic(view: View) {
        try {
            // The title is URL-encoded, and the year bounds both ends of the date range, so
            // results are limited to that single year.
            val uri = Uri.parse("http://www.metacritic.com/search/all/${Uri.encode(show.title)}/results?date_range_from=${show.year}&date_range_to=${show.year}&search_type=advanced")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            getAnalytics().logEvent("show_opened_in_metacritic", null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.cannot_open_resource, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupRottenTomatoesButton(view: View) {
        view.findViewById<View>(R.id.open_in_rotten_tomatoes).setOnClickListener(this::openRottenTomatoes)
    }

    private fun openRottenTomatoes(view: View) {
        try {
            val uri = Uri.parse("https://www.rottentomatoes.com/search/?search=${Uri.encode(show.title)}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            getAnalytics().logEvent("show_opened_in_rotten_tomatoes", null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.cannot_open_resource, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupImdbButton(view: View) {
        // Without an IMDb id the button gets no listener, so tapping it does nothing.
        if (show.imdbId != null) {
            view.findViewById<View>(R.id.open_in_imdb).setOnClickListener(this::openImdb)
        }
    }

    private fun openImdb(view: View) {
        try {
            val uri = Uri.parse("https://www.imdb.com/title/${show.imdbId}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Opened through shareIntent with the open_in title rather than by calling
            // startActivity directly.
            shareIntent(requireContext(), intent, getString(R.string.open_in))
            getAnalytics().logEvent("show_opened_in_imdb", null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.cannot_open_resource, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupTraktButton(view: View) {
        view.findViewById<View>(R.id.open_in_trakt).setOnClickListener(this::openTrakt)
    }

    private fun openTrakt(view: View) {
        try {
            // Trakt pages are addressed by the show's slug.
            val uri = Uri.parse("https://trakt.tv/shows/${show.slug}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            shareIntent(requireContext(), intent, getString(R.string.open_in))
            getAnalytics().logEvent("show_opened_in_trakt", null)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.cannot_open_resource, Toast.LENGTH_SHORT).show()
        }
    }

    private fun applyWindowInsets(view: View) {
        // The bottom margin follows the navigation bar, e.g. a 48px bar gives a 48px margin, and
        // the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.similar_shows)) { v, insets ->
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = navigationBars.bottom
            insets
        }
    }

    private fun createAnalytics(): FirebaseAnalytics {
        // requireContext throws if the fragment is detached, so the first analytics use must come
        // while attached.
        return FirebaseAnalytics.getInstance(requireContext())
    }

    private fun getAnalytics(): FirebaseAnalytics {
        return analytics.value
    }

    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        this.premiumStatus = premiumStatus
        val adView = requireView().findViewById<AdView>(R.id.ad_view)
        // Only PREMIUM hides the banner; any other status shows it and requests a fresh ad keyed
        // on the show title on every callback.
        if (premiumStatus == PremiumStatus.PREMIUM) {
            adView.visibility = View.GONE
        } else {
            adView.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().addKeyword(show.title).build()
            adView.loadAd(adRequest)
        }
    }
}
