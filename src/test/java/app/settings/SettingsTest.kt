/*
 * Exercises the settings screens: the streaming-country picker, the theme and start-screen choices
 * under General, and the Trakt and app-account switches under Accounts. Each test builds the home
 * screen, taps its Settings row and replays the queued intent into a SettingsActivity. subscreen
 * repeats that step from a settings screen for a titled row. switch looks up a SwitchPreference in
 * the single PreferenceFragmentCompat of a screen. Firebase auth and the app session are both
 * signed out after every test, so each test starts with no account.
 */
package app.settings

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatDelegate
import app.di.ServiceLocator
import app.lorlavo.support.AppUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import testing.signInAs
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import greenbits.moviepal.feature.login.view.LoginActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import androidx.fragment.app.FragmentActivity
import app.countries.CountriesFragment
import androidx.recyclerview.widget.RecyclerView
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.settings.view.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.tapRow
import org.junit.After
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        signOut()
    }

    private fun settings(): FragmentActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling first lets queued main-thread work finish before the Settings row is looked up by
        // its text.
        shadowOf(Looper.getMainLooper()).idle()
        tapRow(main.findViewById(R.id.nav_view), "Settings")
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun theStreamingCountryIsPickedAmongTheCountriesTmdbHasProvidersFor() {
        val settings = settings()
        tapRow(settings.window.decorView, RuntimeEnvironment.getApplication().getString(R.string.settings_streaming_country))
        // single() fails the test if the row opened no CountriesFragment or more than one.
        val countries = settings.supportFragmentManager.fragments.filterIsInstance<CountriesFragment>().single()
        val list = countries.requireDialog().window!!.decorView
        // The country list fills asynchronously, so the test waits for one entry before checking
        // the rest.
        idleUntil { findText(list, "France") != null }
        assertNotNull(findText(list, "Germany"))
        assertNull(findText(list, "Canada"))
        // Three rows: the two streaming countries plus the saved one, which is not listed a second
        // time; a country without providers stays out.
        assertEquals("the saved country (US) listed once among the streaming ones", 3, list.findViewById<RecyclerView>(R.id.countries_list).adapter!!.itemCount)

        tapRow(list, "France")
        // After the pick, the settings row shows the picked country's name with a prefix before
        // it, and the dialog is dismissed, leaving no CountriesFragment.
        idleUntil { findText(settings.window.decorView, "\uD83C\uDDEB\uD83C\uDDF7 France") != null }
        assertEquals(0, settings.supportFragmentManager.fragments.filterIsInstance<CountriesFragment>().size)
    }

    /** The screen that the Settings row of that title opens. */
    private fun subscreen(title: String, settings: FragmentActivity = settings()): FragmentActivity {
        // With no settings screen passed, the default argument builds a new one from the home
        // screen; a test that passes its own keeps checking that same screen afterwards.
        tapRow(settings.window.decorView, title)
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun switch(screen: FragmentActivity, key: Int): SwitchPreference =
        screen.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single().findPreference(screen.getString(key))!!

    /** The accounts screen that Settings opens, and its app account switch. */
    private fun accounts(): Pair<FragmentActivity, SwitchPreference> {
        val accounts = subscreen("Accounts")
        return accounts to switch(accounts, R.string.pref_account_switch)
    }

    /** Picks the entry in the list that the row of that title opens. */
    private fun pick(screen: FragmentActivity, title: String, entry: String) {
        tapRow(screen.window.decorView, title)
        // The choices show in the latest dialog; the entry is found by its text, and the !! fails
        // the test if it is absent.
        val row = findText(ShadowDialog.getLatestDialog().window!!.decorView, entry)!!
        val list = row.parent as ListView
        // performItemClick runs the list's item click listener as a tap would, using the row's
        // index among the list's children as the position.
        list.performItemClick(row, list.indexOfChild(row), 0)
        // Idling lets the work the choice posts to the main thread run before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theThemeAndTheStartScreenAreChosenUnderGeneral() {
        val general = subscreen("General")
        // Before any choice, the theme row reads the system default.
        assertNotNull(findText(general.window.decorView, "System default"))
        pick(general, "Theme", "Dark")
        // Picking Dark sets the process-wide night mode at once, not only on the next start.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertNotNull(findText(general.window.decorView, "Dark"))
        // The next start applies the kept theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Because the mode was reset first, this shows that applyTheme reads the kept choice back,
        // rather than the earlier mode still being in effect.
        AppUtils.applyTheme(general)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A settings screen built now resolves its background colour from the current theme; a
        // luminance under 0.5 means the background is dark.
        val background = android.util.TypedValue().also { settings().theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        assertTrue("the next screen is dark", android.graphics.Color.luminance(background) < 0.5f)
        // Night mode is process-wide static state, so it is set back here to keep it from leaking
        // into the rest of this test and later ones.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        pick(general, "Start screen", "Calendar")
        assertNotNull(findText(general.window.decorView, "The app opens on the calendar"))
        // A new home screen opens on the chosen tab, read from the bottom navigation's selected
        // item.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.id.calendar_nav_item, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
    }

    @Test
    fun traktIsConnectedAndDisconnectedUnderAccountsAndSettingsCountsTheAccounts() {
        val settings = settings()
        // Before any sign-in, the main settings screen reports no accounts; the count is checked
        // again on a fresh screen after connecting.
        assertNotNull(findText(settings.window.decorView, "No account configured"))
        val accounts = subscreen("Accounts", settings)
        val trakt = switch(accounts, R.string.pref_trakt_switch)
        tapRow(accounts.window.decorView, "Trakt")
        // Tapping the Trakt row starts the OAuth screen rather than toggling the switch.
        val signIn = shadowOf(accounts).nextStartedActivity
        assertEquals(IntegrateTraktOAuthActivity::class.java.name, signIn.component!!.className)
        // What the Trakt sign-in page stores (its own test goes through it) before it answers.
        signInAs("sam")
        // Replaying RESULT_OK to the accounts screen stands for the sign-in screen finishing; the
        // switch then reads the session that signInAs stored.
        shadowOf(accounts).receiveResult(signIn, Activity.RESULT_OK, null)
        assertTrue(trakt.isChecked)
        // A freshly built settings screen now counts one account.
        assertNotNull(findText(settings().window.decorView, "1 account"))

        tapRow(accounts.window.decorView, "Trakt")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the disconnect dialog's positive button clears the stored Trakt token and
        // unchecks the switch once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ServiceLocator.remoteRepository.getAccessToken())
        assertFalse(trakt.isChecked)
    }

    /** The login screen as the account switch opens it, with the email and password typed in and one of its buttons tapped. */
    private fun logIn(accounts: FragmentActivity, email: String, password: String, button: Int): LoginActivity {
        tapRow(accounts.window.decorView, "App account")
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(accounts).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.login_email).setText(email)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        // The button id chooses the action, create_account or sign_in.
        login.findViewById<Button>(button).performClick()
        // The answer to sign-in or account creation comes through the main looper, so idling
        // before returning lets the caller read the screen's outcome.
        shadowOf(Looper.getMainLooper()).idle()
        return login
    }

    @Test
    fun theAppAccountIsMadeOnTheLoginScreenKeptInUsersAndSignedOut() {
        val (accounts, switch) = accounts()
        val login = logIn(accounts, "kim@example.com", "orbit-2021", R.id.create_account)
        // A successful account creation finishes the login screen; the test hands its result code
        // back to the accounts screen itself.
        assertTrue(login.isFinishing)
        shadowOf(accounts).receiveResult(login.intent, shadowOf(login).resultCode, null)
        assertTrue(switch.isChecked)
        val user = FirebaseAuth.getInstance().currentUser!!
        var record: Any? = null
        // The users record is read once through a single-value listener. record stays null until
        // the snapshot arrives, which idleUntil polls for. A cancelled read leaves it null, so the
        // wait never succeeds.
        FirebaseDatabase.getInstance().getReference("users").child(user.uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { record = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idleUntil { record != null }
        // The record is a map keyed by field name, and the email typed at sign-up is kept under
        // "email".
        assertEquals("kim@example.com", (record as Map<*, *>)["email"])

        tapRow(accounts.window.decorView, "App account")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog signs Firebase out and unchecks the switch.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        assertFalse(switch.isChecked)
    }

    @Test
    fun theLoginScreenSaysWhyItRefusesAPasswordOrAnEmailInUse() {
        val (accounts, _) = accounts()
        // This first account creation makes the account that the later attempts run into; signing
        // out after it leaves no current user.
        logIn(accounts, "sam@example.com", "late-shows", R.id.create_account)
        FirebaseAuth.getInstance().signOut()

        // A wrong password keeps the login screen open and shows the error text instead of
        // finishing.
        val wrongPassword = logIn(accounts, "sam@example.com", "early-shows", R.id.sign_in)
        assertFalse(wrongPassword.isFinishing)
        assertTrue(wrongPassword.findViewById<TextView>(R.id.login_error).text.startsWith("Couldn’t sign in"))
        // Creating an account with an email that already exists fails with the in-use message, and
        // no one ends up signed in.
        val taken = logIn(accounts, "sam@example.com", "late-shows", R.id.create_account)
        assertTrue(taken.findViewById<TextView>(R.id.login_error).text.contains("already in use"))
        assertEquals(null, FirebaseAuth.getInstance().currentUser)

        // The right password signs in and finishes the screen, leaving that account as Firebase's
        // current user.
        assertTrue(logIn(accounts, "sam@example.com", "late-shows", R.id.sign_in).isFinishing)
        assertEquals("sam@example.com", FirebaseAuth.getInstance().currentUser!!.email)
    }
}
