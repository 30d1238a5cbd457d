/*
 * Drives the event creation form: typing a title, picking a date in the dialog, creating through
 * the menu, then following the screens it starts. create() clicks the menu item and hands over to
 * created(). created() waits for the form's CreateEventViewModel to report inProgress as false,
 * then takes the next started intent. shown() opens that intent as an EventActivity and returns
 * the text it displays. One test goes through LoginActivity while signed out; the other hits the
 * two-event limit without premium.
 */
package greenbits.moviepal.feature.events.create.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import app.lorlavo.support.DateFormats
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import core.shared.app.events.create.viewmodel.CreateEventViewModel
import greenbits.moviepal.R
import greenbits.moviepal.feature.events.event.view.EventActivity
import greenbits.moviepal.feature.login.view.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import premium.view.PremiumFragment
import standins.StandIns
import testing.findText
import testing.idleUntil
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CreateEventTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = FirebaseAuth.getInstance().signOut()

    private fun form(title: String): CreateEventActivity {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the title is typed.
        val form = Robolectric.buildActivity(CreateEventActivity::class.java).setup().get()
        form.findViewById<EditText>(R.id.title).setText(title)
        return form
    }

    /** Creates the form's event, and the event screen that opens for it once the form has closed. */
    private fun create(form: CreateEventActivity): Intent? {
        shadowOf(form).clickMenuItem(R.id.action_create_event)
        return created(form)
    }

    /** The screen that the form starts once the creation running on it has ended. */
    private fun created(form: CreateEventActivity): Intent? {
        // For a given owner and class, ViewModelProvider returns the one stored instance. The test
        // therefore watches the same progress flag the form updates.
        val model = ViewModelProvider(form)[CreateEventViewModel::class.java]
        // Comparing with false also keeps the wait going while the value is still null.
        idleUntil { model.inProgress.value == false }
        // nextStartedActivity removes the intent it returns, so each started screen is read once.
        // Null means nothing was started.
        return shadowOf(form).nextStartedActivity
    }

    private fun shown(screen: Intent): String {
        val event = Robolectric.buildActivity(EventActivity::class.java, screen).setup().get()
        val text = event.findViewById<View>(android.R.id.content).let { (it as ViewGroup).getChildAt(0) as TextView }
        idleUntil { text.text.isNotEmpty() }
        return text.text.toString()
    }

    /**
     * Searches the view tree depth-first for the first DatePicker and returns null when there is
     * none.
     */
    private fun picker(view: View): DatePicker? = when (view) {
        is DatePicker -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { picker(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun anEventIsCreatedOnThePickedDayAfterTheLoginAndOpens() {
        val form = form("Friday film club")
        val day = LocalDate.now().plusDays(3)
        // The date field is found by the text it currently shows, and clicking it opens the date
        // dialog.
        findText(form.window.decorView, form.findViewById<TextView>(R.id.date).text.toString())!!.performClick()
        // DatePicker months count from zero, so a day in March (monthValue 3) is passed as 2.
        picker(ShadowDialog.getLatestDialog().window!!.decorView)!!.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        ShadowDialog.getLatestDialog().dismiss()

        // Signed out, the creation asks for the login and goes on once it is done.
        val login = create(form)!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ari@example.com", "club-night")
        shadowOf(form).receiveResult(login, Activity.RESULT_OK, null)
        // After the login result, no screen is started yet. The success dialog is shown instead,
        // and it is read next.
        assertNull(created(form))
        val success = ShadowDialog.getLatestDialog() as AlertDialog
        success.findViewById<View>(R.id.share_link).performClick()
        // The share intent is taken off the queue here. That way, the intent read after the form
        // finishes is the event screen.
        assertTrue(shadowOf(form).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://events.example/attend/"))
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { form.isFinishing }

        val event = shown(shadowOf(form).nextStartedActivity)
        assertTrue(event, event.startsWith("Friday film club\n"))
        // The date is checked in the app's medium format, which proves the picked day reached the
        // created event.
        assertTrue(event, event.contains(DateFormats.mediumDateFormatter().format(day)))
    }

    @Test
    fun withoutPremiumAThirdEventIsRefusedAndPremiumOffered() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bo@example.com", "club-night")
        // The first creation shows what to do next; after it the form goes straight to the event.
        create(form("Matinee"))
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        assertTrue(shown(create(form("Late show"))!!).startsWith("Late show"))

        val third = form("One too many")
        val limit = third.findViewById<TextView>(R.id.max_event_limit_reached)
        idleUntil { limit.visibility == View.VISIBLE }
        // After two events, the notice gives the non-premium limit of 2 and the premium limit of
        // 30.
        assertEquals("You have reached the limit of 2 events. Go premium to create up to 30.", limit.text.toString())
        create(third)
        assertEquals("Event creation failed", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        assertTrue(!third.isFinishing)

        third.findViewById<View>(R.id.purchase_premium).performClick()
        idleUntil { third.supportFragmentManager.fragments.any { it is PremiumFragment } }
        // There is exactly one PremiumFragment, so the click adds the premium screen only once.
        assertEquals(1, third.supportFragmentManager.fragments.filterIsInstance<PremiumFragment>().size)
    }
}
