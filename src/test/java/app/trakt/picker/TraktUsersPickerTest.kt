/*
 * Tests the dialog in which a user picks Trakt users for the discover-movies form. openPicker
 * signs a user in, builds the form, taps its pick-users button and waits until the latest dialog
 * lists the users. The tests then tap rows by name and read the dialog's confirm button and the
 * form's list of chosen users. Services are forgotten before each test and the session is cleared
 * after it.
 */
package app.trakt.picker

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import greenbits.moviepal.R
import greenbits.moviepal.feature.search.discover.movies.form.view.DiscoverMoviesFormActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class TraktUsersPickerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    /** The discover-movies form and the picker of Trakt users that its button opens, once the users show. */
    private fun openPicker(): Pair<DiscoverMoviesFormActivity, AlertDialog> {
        signInAsSam()
        val form = Robolectric.buildActivity(DiscoverMoviesFormActivity::class.java).setup().get()
        // Idling lets the form finish its start-up work before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        form.findViewById<View>(R.id.traktPickUsersButton).performClick()
        // as? turns any other kind of latest dialog, or none at all, into null, so the wait keeps
        // going.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { findText(it.window!!.decorView, "Alex Kim") } != null }
        return form to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aFriendPickedInTheDialogShowsOnTheForm() {
        val (form, picker) = openPicker()
        // The signed-in user comes first, picked.
        tapRow(picker.window!!.decorView, "Sam Lee (you)")
        // The signed-in user starts picked, so the tap above unpicks them and this tap leaves one
        // friend chosen, which the form then shows as its only child.
        tapRow(picker.window!!.decorView, "Alex Kim")
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { findText(form.findViewById(R.id.selected_trakt_users), "Alex Kim") != null }
        assertEquals(1, form.findViewById<ViewGroup>(R.id.selected_trakt_users).childCount)
    }

    @Test
    fun withoutPremiumASecondUserCannotBeConfirmed() {
        val (_, picker) = openPicker()
        tapRow(picker.window!!.decorView, "Alex Kim")
        // Without premium, adding a friend to the already-picked signed-in user makes two picks,
        // which disables confirming and shows the premium view.
        assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.premium_view).visibility)
    }
}
