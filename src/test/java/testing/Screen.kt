package testing

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import greenbits.moviepal.feature.initialscreen.MainActivity
import org.robolectric.Robolectric
import android.widget.DatePicker
import android.widget.RadioGroup
import android.widget.TextView
import java.time.LocalDate
import androidx.fragment.app.FragmentManager
import app.watch.dialog.WatchDateDialog
import org.robolectric.Shadows.shadowOf
import app.auth.TraktClientHolder
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import kotlinx.coroutines.runBlocking
import movies.id.ItemRef
import org.robolectric.RuntimeEnvironment

/** The first view under root that shows the text, or null. */
fun findText(root: View, text: String): TextView? = when {
    // The whole text must match exactly, case included. Hidden views are matched too. A TextView
    // that doesn't match ends the search on that branch, since it has no children.
    root is TextView && root.text.toString() == text -> root
    // The search goes depth-first in child order, so the first match in that order wins over any
    // deeper or later one.
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
    else -> null
}

/** Taps the row that shows the text, as a finger on the screen would. */
fun tapRow(root: View, text: String) {
    var row: View = findText(root, text) ?: throw AssertionError("No \"$text\" on screen")
    // Climbs from the label to its nearest clickable ancestor, because a row's text view is often
    // not clickable itself. If nothing up to the root is clickable, the cast of the root's parent
    // throws.
    while (!row.isClickable) row = row.parent as View
    row.performClick()
    // Runs whatever the click posted to the main looper before the caller looks at the screen.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until the condition holds or twenty seconds pass (a busy machine answers slowly). */
fun idleUntil(condition: () -> Boolean) {
    // The deadline uses wall-clock time. When it passes, idleUntil returns without failing, so the
    // caller's next assertion is what reports the miss.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // One last run delivers anything posted while the final check ran.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Confirms the choice that the WatchDateDialog shown by the screen (or by one of its pages) offers,
 * or the day picked under "other date", once the dialog has loaded what it needs.
 */
fun confirmWatchDate(fragments: FragmentManager, day: LocalDate? = null) {
    // Also looks one level down into each fragment's child manager, for a dialog shown by a page.
    // singleOrNull gives null both when there is no dialog and when there are two.
    fun shown() = (fragments.fragments + fragments.fragments.flatMap { it.childFragmentManager.fragments }).filterIsInstance<WatchDateDialog>().singleOrNull()
    idleUntil { shown() != null }
    val dialog = shown()!!.dialog as AlertDialog
    // The code waits until the positive button is enabled before it touches the dialog.
    idleUntil { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
    if (day != null) {
        dialog.findViewById<RadioGroup>(greenbits.moviepal.R.id.radiogroup_watched_at_dialog).check(greenbits.moviepal.R.id.radio_watch_at_other_date)
        // DatePicker counts months from 0, so a March date (monthValue 3) is passed as 2.
        dialog.findViewById<DatePicker>(greenbits.moviepal.R.id.datepicker_watched_at_dialog).updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

/**
 * The app's main screen on the bottom tab of that item, on the page at that index of the tab's own
 * tabs (whose titles may carry counts, so they are told by place).
 */
fun openMainTab(navItem: Int, tabs: Int, page: Int): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<BottomNavigationView>(greenbits.moviepal.R.id.bottom_navigation).selectedItemId = navItem
    // The view with the tabs id only appears once the selected bottom tab has built its content.
    // The page is then picked as the child at that index of this view.
    idleUntil { main.findViewById<View>(tabs) != null }
    (main.findViewById<ViewGroup>(tabs)).getChildAt(page).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** The screen that the main screen's drawer item of that title starts. */
fun <A : Activity> openFromDrawer(title: String, screen: Class<A>): A {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    tapRow(main.findViewById(greenbits.moviepal.R.id.nav_view), title)
    // The drawer tap queues the started intent. Passing that intent on gives the new screen its
    // action and extras.
    return Robolectric.buildActivity(screen, shadowOf(main).nextStartedActivity).setup().get()
}

/** The movie's screen as Home opens it, with the movie that the app's Trakt client reads. */
fun openMovie(traktId: Int): MovieActivity {
    val movie = runBlocking { TraktClientHolder.service.getMovie(ItemRef(traktId)) }
    val intent = Intent(RuntimeEnvironment.getApplication(), MovieActivity::class.java).putExtra("movie", movie)
    return Robolectric.buildActivity(MovieActivity::class.java, intent).setup().get()
}

/** The screen that the host starts for a link: an ACTION_VIEW intent to it. */
fun <A : Activity> openLink(screen: Class<A>, link: String): A {
    // setPackage keeps the intent within this app's own package.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().packageName)
    return Robolectric.buildActivity(screen, intent).setup().get()
}

/** The intent of that screen once the app starts it (a link's screen puts the main screen beneath it), or null. */
fun startedScreen(screen: Class<*>): Intent? {
    // Started activities are read from the application's shadow, so intents started by any
    // activity or by the application itself are all seen.
    val application = shadowOf(RuntimeEnvironment.getApplication())
    var found: Intent? = null
    idleUntil {
        // Each poll drains every queued intent and keeps the last one for that screen. Intents for
        // other screens, such as the main screen put beneath a link's screen, are consumed and
        // dropped.
        generateSequence { application.nextStartedActivity }.forEach { if (it.component?.className == screen.name) found = it }
        found != null
    }
    return found
}
