/*
 * Opens a media deep link in the app. It sorts the link into a type with DeepLinkParser, has
 * TraktLinkViewModel resolve it into a movie, show, season or episode destination, and then starts
 * the matching detail screen. onCreate sets up the views and analytics, starts resolving the link,
 * and subscribes to the result. onNewIntent swaps in the new intent and reruns the same load,
 * reusing the existing observer. When the activity is the task root, both forward and back
 * navigation build a parent stack, so leaving does not drop the user out of the app.
 */
package greenbits.moviepal.feature.openmovielink.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.ViewModelProvider

import app.deeplink.DeepLinkParser
import app.deeplink.DeepLinkType
import app.deeplink.Destination
import app.deeplink.MovieDestination
import app.deeplink.ShowDestination
import app.deeplink.ShowEpisodeDestination
import app.deeplink.ShowSeasonDestination
import app.trakt3.TraktLinkViewModel

import com.google.firebase.analytics.FirebaseAnalytics

import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import greenbits.moviepal.feature.tvshowdetails.season.season.view.SeasonActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity

class OpenMediaLinkActivity : AppCompatActivity() {
    /**
     * Obtained through ViewModelProvider, so it is retained across configuration changes and its
     * result survives recreation.
     */
    private lateinit var viewModel: TraktLinkViewModel
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var errorMessageView: TextView

    /**
     * Resets the screen when a new link arrives after an error was shown for the previous one.
     */
    private fun showLoadingState() {
        loadingIndicator.visibility = View.VISIBLE
        errorMessageView.visibility = View.GONE
    }

    /**
     * As task root, it rebuilds the manifest parent chain below the target. Otherwise it starts
     * the target and finishes, so Back from the target skips this loading screen.
     */
    private fun startWithBackStack(intent: Intent) {
        if (isTaskRoot) {
            // The non-null assertion throws if no parent activity is declared for this activity.
            val upIntent = NavUtils.getParentActivityIntent(this)!!
            TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(upIntent)
                .addNextIntent(intent)
                .startActivities()
        } else {
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        analytics = FirebaseAnalytics.getInstance(this)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        errorMessageView = findViewById(R.id.errorMessage)

        // A non-null saved state means recreation, so each link is logged once, not again after
        // rotation.
        logLinkOpened(savedInstanceState)

        // initViewModel must run before loadLink and observeResult, because both read the lateinit
        // viewModel.
        initViewModel()
        loadLink()
        observeResult()
    }

    private fun parseIntentLink(): DeepLinkType? {
        // Throws if the activity is launched without a data URI; every caller depends on one being
        // present.
        val data = intent.data!!

        return DeepLinkParser.parseType(data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replaces the stored intent, so parseIntentLink and loadLink read the new link instead of
        // the original one.
        setIntent(intent)
        // Null is passed because a new intent is never a recreation, so it is always logged.
        logLinkOpened(null)
        showLoadingState()
        loadLink()
    }

    // As the task root, open the parent screen instead of leaving the app.
    private fun navigateBackOr(onNotRoot: () -> Unit) {
        if (isTaskRoot) {
            val upIntent = NavUtils.getParentActivityIntent(this)!!
            TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(upIntent)
                .startActivities()
        } else {
            onNotRoot()
        }
    }

    private fun initViewModel() {
        viewModel =
            ViewModelProvider(this, TraktLinkViewModel.Factory()).get(TraktLinkViewModel::class.java)
    }

    private fun loadLink() {
        val type = parseIntentLink()

        if (type != null) {
            // Uri path segments drop the slashes; for example, a path "/a/b" becomes ["a", "b"].
            val pathSegments = intent.data!!.pathSegments

            viewModel.handleLink(type, pathSegments)
        } else {
            // A link that cannot be classified never reaches the view model. The user sees a
            // toast, and the activity closes.
            Toast.makeText(this, R.string.open_trakt_link_invalid, Toast.LENGTH_SHORT)
                .show()

            finish()
        }
    }

    private fun logLinkOpened(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            return
        }

        // Every type other than IMDB, including a null result for an unparsable link, is logged as
        // a trakt link.
        when (parseIntentLink()) {
            DeepLinkType.IMDB ->
                analytics.logEvent("imdb_link_opened", null)
            else ->
                analytics.logEvent("trakt_link_opened", null)
        }
    }

    private fun observeResult() {
        viewModel.result.observe(this) { handleResult(it) }
    }

    private fun handleResult(result: Result<Destination?>) {
        if (result.isSuccess) {
            // Cannot throw here, because the success case was checked above; the value can still
            // be null.
            val destination = result.getOrThrow()

            when (destination) {
                is MovieDestination -> {
                    val intent = Intent(this, MovieActivity::class.java)
                        .putExtra("movie", destination.movie)

                    startWithBackStack(intent)
                }
                is ShowDestination -> {
                    val intent = Intent(this, ShowActivity::class.java)
                        .putExtra("show", destination.show)

                    startWithBackStack(intent)
                }
                is ShowSeasonDestination -> {
                    val intent = Intent(this, SeasonActivity::class.java)
                        .putExtra("show", destination.show)
                        .putExtra("season", destination.season)

                    startWithBackStack(intent)
                }
                is ShowEpisodeDestination -> {
                    val intent = Intent(this, EpisodeActivity::class.java)
                        .putExtra("show", destination.show)
                        .putExtra("episode", destination.episode)

                    startWithBackStack(intent)
                }
                // Null means the link resolved but has no supported screen. This is kept apart
                // from a failed lookup, which shows the generic error below.
                null -> {
                    loadingIndicator.visibility = View.GONE
                    errorMessageView.visibility = View.VISIBLE
                    errorMessageView.setText(R.string.open_trakt_link_unsupported)
                }
            }
        } else {
            loadingIndicator.visibility = View.GONE
            errorMessageView.visibility = View.VISIBLE
            errorMessageView.setText(R.string.open_trakt_link_error)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up is handled the same way as Back: as task root it opens the parent screen;
            // otherwise it just finishes.
            android.R.id.home -> {
                navigateBackOr { finish() }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        navigateBackOr { super.onBackPressed() }
    }
}
