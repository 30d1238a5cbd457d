/*
 * Checks the two pages of the calendar tab, progress and calendar, both for a signed-in Trakt user
 * and with no user. It also covers the check-in flow from a calendar row's menu. Each test forgets
 * the app's services before it starts and signs out after it, so sessions and cached services do
 * not carry over. openCalendarTab opens the main screen on the calendar tab and selects the page
 * by index. page returns the pager whose text the assertions search.
 */
package app.tabs

import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import checkin.CheckInDialogFragment
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.openMainTab
import testing.signInAs
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class CalendarTabTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()

        /**
         * Page indices in the tab layout: progress first, calendar second.
         */
        const val PROGRESS = 0
        const val CALENDAR = 1
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    /** The calendar tab of the app's main screen, on its progress or calendar page. */
    private fun openCalendarTab(page: Int) = openMainTab(R.id.calendar_nav_item, R.id.tabs, page)

    private fun MainActivity.page(): View = findViewById(R.id.pager)

    @Test
    fun theProgressPageShowsHowFarTheUserIsInEachWatchedShow() {
        signInAs("kim")
        val main = openCalendarTab(PROGRESS)

        // Waiting for both texts means the rows of both shows are in place before the plain
        // asserts run.
        idleUntil { findText(main.page(), "Next: 1x03 Episode 3") != null && findText(main.page(), "4 of 4 episodes") != null }
        assertNotNull(findText(main.page(), "2 of 5 episodes"))
        assertNotNull(findText(main.page(), "4 of 4 episodes"))
        // Tapping a show row only queues the show screen's intent, whose class is then read.
        tapRow(main.page(), "Quiet Valley")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ShowActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun theCalendarListsWhatComesOutThisWeekOfTheUsersTitles() {
        signInAs("kim")
        val main = openCalendarTab(CALENDAR)

        idleUntil { findText(main.page(), "The Long Orbit") != null && findText(main.page(), "3x01 • The Bell Returns") != null }
        assertNotNull(findText(main.page(), "3x01 • The Bell Returns"))
        assertNotNull(findText(main.page(), "2x01 • Night Opens"))
        // Out of the week, and a movie on none of the user's lists.
        assertNull(findText(main.page(), "3x02 • Bells Again"))
        assertNull(findText(main.page(), "Harbour Lights"))
    }

    @Test
    fun signedOutBothPagesAskToConnectTrakt() {
        // With no user signed in, each page swaps its content for the connect prompt; isShown
        // confirms the prompt is visible, not only inflated.
        for (page in listOf(PROGRESS, CALENDAR)) {
            val main = openCalendarTab(page)
            idleUntil { findText(main.page(), "Connect your Trakt account to see this")?.isShown == true }
            assertNotNull(findText(main.page(), "Connect Trakt"))
        }
    }

    /** Chooses "Check in" in the menu of the calendar row that shows the text, and gives the dialog. */
    private fun checkInFromRow(main: FragmentActivity, text: String): AlertDialog {
        // Climbs from the matched text to the first ancestor that holds the more-options button,
        // which is the row; the !! fails the test if the text is not on the page.
        var row: View = findText(main.findViewById(R.id.pager), text)!!
        while (row.findViewById<View>(R.id.action_more_options) == null) row = row.parent as View
        row.findViewById<View>(R.id.action_more_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Finds the check-in entry by its title rather than its position, then calls the popup's
        // click listener directly.
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == "Check in" }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        lateinit var dialog: CheckInDialogFragment
        // The dialog fragment can sit one or two levels below the activity's fragments, so the
        // search covers children and grandchildren and keeps the last one whose dialog is showing.
        idleUntil { main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it.childFragmentManager.fragments.flatMap { f -> f.childFragmentManager.fragments } }.filterIsInstance<CheckInDialogFragment>().lastOrNull()?.also { dialog = it }?.dialog?.isShowing == true }
        return dialog.dialog as AlertDialog
    }

    @Test
    fun aSecondCheckInIsRefusedUntilTheRunningOneIsCancelled() {
        signInAs("kim")
        val main = openCalendarTab(CALENDAR)
        idleUntil { findText(main.page(), "The Long Orbit") != null }

        // The first check-in succeeds and reports through a toast.
        checkInFromRow(main, "The Long Orbit").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Checked in" }
        assertEquals("Checked in", ShadowToast.getTextOfLatestToast())

        // Trakt answers 409 while a check-in runs; the dialog then offers to cancel that one.
        val dialog = checkInFromRow(main, "3x01 • The Bell Returns")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "A check-in is already running" }
        // On refusal, the dialog shows its cancel button and disables the confirm button, so no
        // second check-in can be sent until the running one is cancelled.
        val cancel = dialog.findViewById<Button>(R.id.check_in)!!
        assertEquals(View.VISIBLE, cancel.visibility)
        assertEquals(false, dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        cancel.performClick()
        // Cancelling completes asynchronously; the confirm button turns back on and the cancel
        // button hides, after which confirming again succeeds.
        idleUntil { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        assertEquals(View.GONE, cancel.visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Checked in" }
        assertEquals("Checked in", ShadowToast.getTextOfLatestToast())
    }
}
