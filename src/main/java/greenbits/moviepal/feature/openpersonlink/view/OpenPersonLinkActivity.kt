/*
 * Resolves a person link into a Person and forwards it to PersonDetailsActivity. The person slug
 * is read from the link on first creation and from the saved state after recreation. It is handed
 * to OpenPersonViewModel through its factory, and onSaveInstanceState writes it back. The observed
 * state moves through loading, then either an error message or the details screen. When the
 * activity is the task root, that screen is started above its manifest parent.
 */
package greenbits.moviepal.feature.openpersonlink.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.ViewModelProvider

import app.model.Person
import app.trakt4.OpenPersonViewModel
import app.ui.ErrorMessages

import com.google.firebase.analytics.FirebaseAnalytics

import greenbits.moviepal.R
import greenbits.moviepal.feature.person_details.view.PersonDetailsActivity

class OpenPersonLinkActivity : AppCompatActivity() {
    private lateinit var viewModel: OpenPersonViewModel
    private lateinit var loadingIndicator: ProgressBar
    /**
     * Created on first use. NONE skips locking, which is sound because the activity only touches
     * it on the main thread.
     */
    private val analytics: FirebaseAnalytics by lazy(LazyThreadSafetyMode.NONE) {
        FirebaseAnalytics.getInstance(this)
    }
    /**
     * Looked up lazily, so it must not be read before setContentView has run in onCreate.
     */
    private val errorMessageView: TextView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<TextView>(R.id.errorMessage)
    }
    private var personSlug: String? = null

    companion object

    private fun initPersonState(savedInstanceState: Bundle?) {
        personSlug = if (savedInstanceState == null) {
            // Takes the second path segment; for example, "/x/slug" gives "slug". A path with
            // fewer than two segments throws here.
            intent.data!!.pathSegments[1]
        } else {
            // Null if the key was never saved; that null is passed on to the factory unchanged.
            savedInstanceState.getString("person_slug")
        }

        viewModel =
            ViewModelProvider(this, OpenPersonViewModel.Factory(personSlug)).get(
                OpenPersonViewModel::class.java
            )
    }

    private fun trackLinkOpened(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            analytics.logEvent("trakt_person_link_opened", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Logs only on first creation, not after rotation or process restore.
        trackLinkOpened(savedInstanceState)

        loadingIndicator = findViewById(R.id.loadingIndicator)

        // Must run before observeViewModel, which reads the lateinit viewModel this assigns.
        initPersonState(savedInstanceState)

        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.getResult().observe(this) { state -> handleState(state) }
    }

    // A null result means the person is still loading.
    private fun handleState(result: Result<Person?>?) {
        if (result == null) {
            loadingIndicator.visibility = View.VISIBLE
        } else {
            loadingIndicator.visibility = View.GONE

            // A success can still carry a null person. showPerson treats that case as an
            // unsupported link, not as an error.
            val person = result.getOrNull()
            val err = result.exceptionOrNull()

            if (err == null) {
                showPerson(person)
            } else {
                showError(err)
            }
        }
    }

    private fun showError(err: Throwable) {
        errorMessageView.apply {
            visibility = View.VISIBLE
            // The text is built from both the person_link_error resource and the thrown error.
            text = ErrorMessages.getErrorMessage(
                this@OpenPersonLinkActivity,
                R.string.person_link_error,
                err
            )
        }
    }

    private fun showPerson(person: Person?) {
        if (person != null) {
            errorMessageView.visibility = View.GONE

            // As task root, it builds the parent stack below the details screen, so Back from
            // there stays in the app.
            if (isTaskRoot) {
                val upIntent = NavUtils.getParentActivityIntent(this)!!
                val detailsIntent =
                    Intent(this, PersonDetailsActivity::class.java).putExtra("person", person)

                TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .addNextIntent(detailsIntent)
                    .startActivities()
            } else {
                startActivity(
                    Intent(
                        this,
                        PersonDetailsActivity::class.java
                    ).putExtra("person", person)
                )
                // Finishing removes this loading screen, so Back from the details screen skips it.
                finish()
            }
        } else {
            errorMessageView.apply {
                visibility = View.VISIBLE
                setText(R.string.open_trakt_person_link_unsupported)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved so a recreated activity restores the slug from here and does not reread the
        // intent.
        outState.putString("person_slug", personSlug)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Unlike the media link screen, Up here only finishes and never builds a parent
                // stack.
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
