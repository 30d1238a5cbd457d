/*
 * Turns an incoming link into a user-profile or custom-list screen, or shows why it can't. On a
 * fresh start onCreate parses the intent URI's path segments into a LinkRequest; after recreation
 * it reads the request back from saved state instead. It then passes the request to the view
 * model, logs the open once, and observes linkState. renderState sends each result to the target
 * screen or to an error text. onNewIntent parses the new URI and reloads it through the same view
 * model.
 */
package greenbits.moviepal.feature.openuserlink.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.view.isGone
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity
import app.deeplink2.LinkRequest
import app.deeplink2.LinkResult
import app.deeplink2.UserLinkParser
import app.listlink.CustomListLinkViewModel
import app.model.CustomList
import app.model.TraktUser
import app.ui.ErrorMessages.getErrorMessage

class OpenUserLinkActivity : AppCompatActivity() {

    private lateinit var viewModel: CustomListLinkViewModel
    /**
     * Must be set before any state is rendered, because showError reads it to pick its message. It
     * is also the value written to saved state.
     */
    private lateinit var link: LinkRequest
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var loadingIndicator: ProgressBar
    private val titleView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.text_title) }

    companion object {
        const val LINK_KEY = "link"
    }

    private fun observeViewModel() {
        viewModel.linkState.observe(this, Observer {
            renderState(it)
        })
    }

    private fun renderState(linkResult: LinkResult?) {
        // The indicator shows only while the state is null, meaning nothing has been emitted yet.
        loadingIndicator.isGone = linkResult != null
        when (linkResult) {
            is LinkResult.User -> showResultOrError(
                linkResult.user,
                R.string.error_no_user_found
            ) { createUserProfileIntent(this, it) }
            is LinkResult.CustomList -> showResultOrError(
                linkResult.customList,
                R.string.error_no_list_found
            ) { createCustomListIntent(this, it) }
            is LinkResult.Error -> showError(linkResult.error)
            is LinkResult.InvalidLink -> {
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.generic_error)
            }
            // No result yet, so only the indicator's visibility changes.
            null -> {}
        }
    }

    private fun showError(error: Throwable) {
        titleView.visibility = View.VISIBLE
        // The message depends on what was requested, not on what failed. An invalid request gets
        // empty text.
        titleView.text = when (link) {
            is LinkRequest.Profile -> getErrorMessage(this, R.string.error_loading_user, error)
            is LinkRequest.CustomListById -> getErrorMessage(this, R.string.error_loading_list, error)
            is LinkRequest.CustomListBySlug -> getErrorMessage(this, R.string.error_loading_list, error)
            LinkRequest.InvalidLink -> ""
        }
    }

    private fun <T> showResultOrError(
        result: T?,
        @StringRes errorRes: Int,
        intentFactory: (T) -> Intent
    ) {
        if (result != null) {
            titleView.visibility = View.GONE
            // If this activity is the task root, the link opened it directly. The manifest parent
            // is placed under the target so Back leads there instead of leaving the app. The !!
            // throws if no parent activity is declared.
            if (isTaskRoot) {
                val intent = NavUtils.getParentActivityIntent(this)!!
                TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(intent)
                    .addNextIntent(intentFactory(result))
                    .startActivities()
                return
            } else {
                // Otherwise the target opens on top of the existing stack and this screen
                // finishes, so Back skips it.
                startActivity(intentFactory(result))
                finish()
            }
        } else {
            titleView.visibility = View.VISIBLE
            titleView.setText(errorRes)
        }
    }

    private fun initLink(savedInstanceState: Bundle?) {
        // Only a fresh start parses the URI; the !! throws if the intent carries no data. After
        // recreation the saved request is used, so the link is not parsed again.
        link = if (savedInstanceState == null) {
            UserLinkParser.parse(intent.data!!.pathSegments)
        } else {
            savedInstanceState.getSerializable(LINK_KEY) as LinkRequest
        }
        // ViewModelProvider returns the same instance across configuration changes. The request is
        // passed to it again on every creation.
        viewModel = ViewModelProvider(this, CustomListLinkViewModel.Factory())
            .get(CustomListLinkViewModel::class.java)
        viewModel.linkCustomList(link)
    }

    private fun logLinkOpened(savedInstanceState: Bundle?) {
        // Logging only when there is no saved state keeps rotations from counting the same open
        // twice.
        if (savedInstanceState == null) {
            when (link) {
                is LinkRequest.Profile -> analytics.logEvent("trakt_user_link_opened", null)
                is LinkRequest.CustomListBySlug, is LinkRequest.CustomListById -> analytics.logEvent(
                    "custom_list_link_opened", null
                )
                is LinkRequest.InvalidLink -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_user_link)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        analytics = FirebaseAnalytics.getInstance(this)
        loadingIndicator = findViewById(R.id.prog_open_user_link)
        initLink(savedInstanceState)
        logLinkOpened(savedInstanceState)
        observeViewModel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Overwriting link keeps showError and onSaveInstanceState in line with the newest
        // request.
        link = UserLinkParser.parse(intent.data!!.pathSegments)
        viewModel.linkCustomList(link)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up only finishes this activity; it does not navigate to a parent.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(LINK_KEY, link)
    }
}

/**
 * The target screen receives the list under the "custom_list" extra.
 */
private fun createCustomListIntent(activity: OpenUserLinkActivity, result: CustomList): Intent {
    val intent = Intent(activity, CustomListActivity::class.java)
    intent.putExtra("custom_list", result)
    return intent
}

private fun createUserProfileIntent(
    activity: OpenUserLinkActivity,
    result: TraktUser
): Intent {
    val intent = Intent(activity, UserProfileActivity::class.java)
    intent.putExtra("trakt_user", result)
    return intent
}
