/*
 * Robolectric tests that drive the main screen's watchlist tab against servers started once for
 * the class, then check both what the screen shows and what the app's sync layer reads back. Each
 * test opens the tab on a page index and waits with idleUntil until asynchronous loads reach the
 * views before it asserts. The IMDb import tests chain three helpers: importAsPremium makes the
 * user premium and calls pick, and pick opens the dialog through openImport. pick then answers the
 * document picker with a temporary CSV file. tearDown clears purchases and both sign-ins, so the
 * next test starts signed out and not premium.
 */
package app.ui.watchlist

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.conf.Application
import org.robolectric.shadows.ShadowToast
import testing.signInAs
import java.io.File
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.garrevex.ImdbListImportFragment
import app.lorlavo.support.Result
import app.model.Episode
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import movies.id.ShowKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.openMainTab
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class WatchlistTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()

        /**
         * Page indexes of the tab layout, movies first, passed through openWatchlistTab to
         * openMainTab.
         */
        const val MOVIES = 0
        const val SHOWS = 1
    }

    @After
    fun tearDown() {
        // Owned purchases are shared between tests, so one test's premium purchase would otherwise
        // make the next test's user premium.
        BillingClient.owned.clear()
        FirebaseAuth.getInstance().signOut()
        signOut()
    }

    @Test
    fun aShowOnTheWatchlistShowsItsImdbScoreFromOmdb() {
        signInAsSam()
        val main = openWatchlistTab(SHOWS)
        // The tab layout's parent is taken as the page root, so text searches cover the tabs and
        // the lists under them.
        val screen = main.findViewById<View>(R.id.tab_layout).parent as View
        idleUntil { findText(screen, "8.6") != null }
        // Climbs from the show's title through its parents to the first view that also holds
        // "8.6", which is the row holding both. Checking "4.2k" inside that view ties the vote
        // count to this show rather than to any row.
        val row = generateSequence(findText(screen, "Quiet Valley") as View?) { it.parent as? View }.first { findText(it, "8.6") != null }
        assertNotNull(findText(row, "4.2k"))
    }

    /** The watchlist tab of the app's main screen, on its movies or shows page. */
    private fun openWatchlistTab(page: Int) = openMainTab(R.id.watchlist_nav_item, R.id.tab_layout, page)

    @Test
    fun theShowsPageListsTheWatchlistAndRemovesAndOpensAShow() {
        signInAsSam()
        // The second show is added through the sync manager before the tab opens, so the page
        // starts with two shows and the header reads "Shows (2)".
        val nightMarket = runBlocking { TraktClientHolder.service.getShow(ShowKey(12)) }!!
        runBlocking { ServiceLocator.syncManager.syncWatchlist(listOf(nightMarket)) }
        val main = openWatchlistTab(SHOWS)
        val screen = main.findViewById<View>(R.id.tab_layout).parent as View

        idleUntil { findText(screen, "Shows (2)") != null && findText(screen, "Night Market") != null }
        assertNotNull(findText(screen, "Quiet Valley"))
        // Climbs to the view whose parent is the RecyclerView, that is the list item itself, so
        // the remove button found is this show's and not another row's.
        val row = generateSequence(findText(screen, "Night Market") as View?) { it.parent as? View }.first { it.parent is RecyclerView }
        row.findViewById<Button>(R.id.remove_from_watchlist_button).performClick()
        // The removal is sent once its snackbar, which offers to undo it, goes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Re-reads the watchlist titles from the sync layer on each call; if the fetch returns
        // anything other than Result.Success, the cast throws and the test fails.
        val onTrakt = { runBlocking { (ServiceLocator.syncManager.fetchWatchlistShows() as Result.Success).result.map { it.title } } }
        idleUntil { onTrakt() == listOf("Quiet Valley") }
        assertEquals(listOf("Quiet Valley"), onTrakt())
        // Once the removal is through, the header count drops from 2 to 1.
        idleUntil { findText(screen, "Shows (1)") != null }
        assertNotNull(findText(screen, "Shows (1)"))

        tapRow(screen, "Quiet Valley")
        // Robolectric does not start the tapped activity; nextStartedActivity pops the recorded
        // intent so its target class can be checked.
        assertEquals(ShowActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** The IMDb import dialog, as the movies page's button opens it. */
    private fun openImport(main: MainActivity): ImdbListImportFragment {
        // The floating button opens the import as a dialog fragment.
        main.findViewById<View>(R.id.fab).performClick()
        lateinit var import: ImdbListImportFragment
        // The dialog is a child of one of the activity's fragments, so the search goes through
        // every top-level fragment's child manager. The also block captures the match into import
        // while the wait continues until its dialog is showing.
        idleUntil { main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ImdbListImportFragment>().firstOrNull()?.also { import = it }?.dialog?.isShowing == true }
        return import
    }

    @Test
    fun theMoviesPageOpensTheImdbImportWhichAsksForPremium() {
        // No purchase and no sign-in, so the user is not premium.
        val main = openWatchlistTab(MOVIES)
        val import = openImport(main)

        // Not premium: the import stays behind the upgrade prompt.
        val content = import.requireView()
        // The import button is hidden and the upgrade prompt shown in its place.
        assertEquals(View.GONE, content.findViewById<View>(R.id.import_button).visibility)
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.premium_prompt).visibility)
    }

    /**
     * Opens the IMDb import from the movies page as a premium user and picks the file in the
     * document picker. The purchase and the Firebase account are the test's own: the app's
     * purchase sync finds the purchase, the backend stand-in verifies it, and the app turns premium.
     */
    private fun importAsPremium(account: String, csv: String): MainActivity {
        // A Firebase account is created per test account name, so each premium test gets an
        // account of its own.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("$account@example.com", "secret-1")
        // The purchase token is built from the account name, so each test's purchase differs from
        // the others.
        BillingClient.owned += Purchase(listOf("premium_simple"), "purchase-of-$account", Purchase.PurchaseState.PURCHASED, true)
        signInAs("jo")
        val main = openWatchlistTab(MOVIES)
        val app = main.application as Application
        // Premium is reached only once the app writes is_premium into its preferences (mode 0 is
        // MODE_PRIVATE); waiting on that flag keeps the import button from being read too early.
        idleUntil { app.getSharedPreferences("application_prefs", 0).getBoolean("is_premium", false) }
        // Returns the activity so a test can pick further files in the same session.
        return main.also { pick(it, csv) }
    }

    /** Opens the IMDb import from the movies page and picks the file in the document picker. */
    private fun pick(main: MainActivity, csv: String) {
        val import = openImport(main)
        // The import button only appears once premium has reached the dialog, so the click waits
        // for it to be shown.
        idleUntil { import.requireView().findViewById<View>(R.id.import_button).isShown }
        import.requireView().findViewById<View>(R.id.import_button).performClick()

        // The CSV is written to a temporary file so the picker's result can point at it with a
        // file URI.
        val export = File.createTempFile("imdb", ".csv").apply { writeText(csv) }
        val picker = shadowOf(main).nextStartedActivityForResult
        // The click must ask for a document through ACTION_OPEN_DOCUMENT; receiveResult then
        // answers that same intent with RESULT_OK and the file, as if the user had picked it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(export)))
    }

    @Test
    fun aPremiumUserImportsAnImdbListIntoTheTraktHistory() {
        // The header carries the Const column that the importer requires. There are two rows: one
        // with Title Type movie and one with tvSeries.
        val csv = "Position,Const,Created,Title,Title Type\n1,tt0000101,2024-05-01,Harbour Lights,movie\n2,tt0000202,2024-05-02,Night Market,tvSeries\n"
        val main = importAsPremium("jo", csv)

        idleUntil { ShadowToast.getTextOfLatestToast() == "2 titles imported" }
        assertEquals("2 titles imported", ShadowToast.getTextOfLatestToast())
        // The movie lands in the seen history and the series among the watched shows, one each.
        val seen = runBlocking { ServiceLocator.showRepository.refreshSeenIds() as Result.Success }.result.map { it.first.title }
        val watched = runBlocking { ServiceLocator.syncManager.fetchWatchedShows() as Result.Success }.result.map { it.first.title }
        assertEquals(listOf("Harbour Lights"), seen)
        assertEquals(listOf("Night Market"), watched)

        // Importing the same list again sends the movie, seen already, no second time; only the
        // show, whose episodes are marked again, counts.
        ShadowToast.reset()
        // The second import reuses the same file in the same session, through the dialog again.
        pick(main, csv)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("1 title imported", ShadowToast.getTextOfLatestToast())

        // An episode of a list that the user has not seen goes on their watchlist.
        ShadowToast.reset()
        // A single tvEpisode row, titled as the show's second episode.
        pick(main, "Position,Const,Created,Title,Title Type\n1,tt0001112,2024-05-03,Quiet Valley: Episode 2,tvEpisode\n")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        val listed = runBlocking { ServiceLocator.syncManager.fetchCollectionList() as Result.Success }.result.filterIsInstance<Episode>()
        // The listed episode is season 1, number 2, read from the collection list as (season,
        // number) pairs.
        assertEquals(listOf(1 to 2), listed.map { it.season to it.number })
    }

    @Test
    fun aFileThatIsNoImdbExportIsRefused() {
        // The file has a header but no Const column.
        importAsPremium("jo-again", "Title,Year\nHarbour Lights,2019\n")

        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast puts the reason on a second line after the general message.
        assertEquals("The IMDb list could not be read\n(Not an IMDb export: no Const column)", ShadowToast.getTextOfLatestToast())
    }
}
