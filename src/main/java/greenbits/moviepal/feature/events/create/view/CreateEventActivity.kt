/*
 * Runs the screen for creating a movie event: the user enters a title and picks a date and time,
 * and each pick is passed straight to CreateEventViewModel. The screen observes the view model's
 * LiveData for the chosen date and time, progress, the creation result, login demands and the
 * event limit state, and redraws its views from those values. Creation starts from the toolbar
 * menu item. If a login is required, creation is retried after LoginActivity returns RESULT_OK. A
 * successful creation ends on EventActivity, with a next-steps dialog shown first on the first
 * success only. The view model listens for premium changes only between onResume and onPause.
 */
package greenbits.moviepal.feature.events.create.view

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import core.shared.app.events.EventDates
import core.shared.app.events.create.viewmodel.CreateEventViewModel
import core.shared.app.events.data.model.MovieEvent
import core.shared.app.premium.purchase.view.PurchasePremiumDialog
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.conf.Conf
import greenbits.moviepal.feature.events.event.view.EventActivity
import greenbits.moviepal.feature.login.view.LoginActivity
import greenbits.moviepal.ui.util.ErrorDialog
import app.lorlavo.support.DateFormats
import greenbits.moviepal.util.WebUtils
import java.time.LocalDate
import java.time.LocalTime

/**
 * View fields are lateinit and bound in onCreate before any observer is registered, because the
 * observers write to them as soon as LiveData delivers a value.
 */
class CreateEventActivity : AppCompatActivity() {
    /**
     * Stays null until onCreateOptionsMenu runs, so progress updates that arrive earlier are
     * skipped by the safe call in observeInProgress. onCreateOptionsMenu then reads the current
     * progress value to catch up.
     */
    private var saveMenuItem: MenuItem? = null

    private lateinit var titleField: EditText
    private lateinit var dateView : TextView
    private lateinit var timeView : TextView
    private lateinit var maxEventLimitReachedView : TextView
    private lateinit var purchasePremiumLayout : ViewGroup

    private lateinit var viewModel: CreateEventViewModel

    /**
     * Kept so onDestroy can dismiss the dialog and detach its listener.
     */
    private var successDialog : AlertDialog? = null
    /**
     * Replaced each time progress turns true, so only the most recently shown progress dialog is
     * dismissed when progress turns false.
     */
    private var progressDialog : AlertDialog? = null

    private lateinit var analytics: FirebaseAnalytics

    private fun setupPremiumButton() {
        findViewById<Button>(R.id.purchase_premium).setOnClickListener(this::onPurchasePremiumClicked)
    }

    /**
     * Shows the purchase dialog and logs an analytics event with no parameters.
     */
    private fun onPurchasePremiumClicked(view: View) {
        PurchasePremiumDialog().show(supportFragmentManager, null)
        analytics.logEvent("purchase_premium_selected", null)
    }

    private fun setupDateView()  {
        dateView.setOnClickListener(this::showDatePicker)

        viewModel.eventDate.observe(this) { updateDateText(it) }
    }

    private fun showDeletionNote() {
        val note = findViewById<TextView>(R.id.event_will_be_deleted_automatically_note)
        // Fills the string resource's placeholder with the Long argument 5L.
        note.text = getString(R.string.event_will_be_deleted_automatically_note, 5L)
    }
    private fun setupTimeView() {
        timeView.setOnClickListener(this::showTimePicker)

        viewModel.eventTime.observe(this) { updateTimeText(it) }
    }

    private fun showTimePicker(v: View) {
        val layout = LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val picker = TimePicker(this)
        layout.addView(picker)

        // The `!!` requires eventTime to hold a value when the picker opens, otherwise this throws
        // a NullPointerException. The picker starts from that value.
        val time = viewModel.eventTime.value!!
        picker.currentHour = time.hour
        picker.currentMinute = time.minute

        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this))
        // The listener fires on every change of the wheels, so the view model gets each new time
        // at once. Both dialog buttons have null listeners and only close the dialog.
        picker.setOnTimeChangedListener(this::onTimePicked)

        AlertDialog.Builder(this)
            .setView(layout)
            .setPositiveButton(R.string.select, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showDatePicker(v : View) {
        val layout = LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val picker = DatePicker(this).apply {
            // Dates before EventDates.minEventDateMillis() cannot be selected.
            minDate = EventDates.minEventDateMillis()
        }
        layout.addView(picker)

        val date = viewModel.eventDate.value!!
        // DatePicker months start at zero and LocalDate months start at one, so March (monthValue
        // 3) is passed as 2. Like the time picker, the date changes listener pushes every change
        // into the view model.
        picker.init(date.year, date.monthValue - 1, date.dayOfMonth, this::onDatePicked)

        AlertDialog.Builder(this)
            .setView(layout)
            .setPositiveButton(R.string.select, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun onTimePicked(picker: TimePicker, hourOfDay: Int, minute: Int) {
        // The picker supplies an hour from 0 to 23 and a minute from 0 to 59, which are the ranges
        // LocalTime.of accepts.
        val time = LocalTime.of(hourOfDay, minute)
        viewModel.selectTime(time)
    }

    private fun onDatePicked(picker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Converts back from the picker's zero-based month, so 2 becomes March (3).
        val date = LocalDate.of(year, month + 1, dayOfMonth)
        viewModel.selectDate(date)
    }

    /**
     * A null date clears the text instead of formatting it.
     */
    private fun updateDateText(date: LocalDate?) {
        if (date != null) {
            val formatter = DateFormats.mediumDateFormatter()
            dateView.text = formatter.format(date)
        } else {
            dateView.text = ""
        }
    }

    /**
     * A null time clears the text. The formatter is built for this context on every call.
     */
    private fun updateTimeText(time: LocalTime?) {
        if (time != null) {
            val formatter = DateFormats.timeFormatter(this)
            timeView.text = formatter.format(time)
        } else {
            timeView.text = ""
        }
    }

    private fun showError(e: Throwable) {
        ErrorDialog.show(this, R.string.event_creation_failed, e)
    }

    private fun showSuccess(movieEvent: MovieEvent) {
        // Inflated with no parent because the dialog builder attaches the view itself.
        val view = LayoutInflater.from(this).inflate(R.layout.event_creation_successful, null)

        // The share button sends the attend-event link while the dialog stays open.
        view.findViewById<ImageButton>(R.id.share_link)
            .setOnClickListener { shareEvent(movieEvent, it) }

        // Finishing first takes the form off the back stack, so pressing back from EventActivity
        // does not return here. The new event's id is passed under EventActivity.MOVIE_EVENT_ID.
        val dismissListener = {
            finish()

            startActivity(Intent(this, EventActivity::class.java)
                .putExtra(EventActivity.MOVIE_EVENT_ID, movieEvent.id))
        }

        // The next-steps dialog is only shown the first time an event is created
        val prefs = getSharedPreferences("create_event_shared_prefs", Context.MODE_PRIVATE)
        // The flag defaults to false. On the first success the dialog is shown and the flag is
        // stored as true, so every later success calls dismissListener directly and goes straight
        // to the event screen.
        if (!prefs.getBoolean("next_steps_dialog_shown", false)) {
            // Dismissing by the button or by back triggers the dismiss listener, which is attached
            // after show().
            successDialog = AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.event_created_successfully)
                .setPositiveButton(R.string.dismiss, null)
                .show()
                .also { dialog -> dialog.setOnDismissListener { runDismissListener(dismissListener, it) } }

            prefs.edit().putBoolean("next_steps_dialog_shown", true).apply()
        } else {
            dismissListener()
        }
    }

    /**
     * Adapts the no-argument lambda to OnDismissListener; the DialogInterface is not used.
     */
    private fun runDismissListener(dismissListener: () -> Unit, di: DialogInterface) {
        dismissListener()
    }


    private fun shareEvent(movieEvent: MovieEvent, view: View) {
        // Shares the attend-event URL as plain text through an ACTION_SEND intent, sent without a
        // chooser.
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, WebUtils.generateUrlToAttendEvent(movieEvent.id))
            .setType("text/plain")
        startActivity(intent)
    }

    private fun observeInProgress() {
        viewModel.inProgress.observe(this) {
            // Disables the create item while a creation is running, which blocks repeat
            // submissions from the menu.
            saveMenuItem?.isEnabled = !it

            if (it) {
                progressDialog = AlertDialog.Builder(this)
                    .setView(R.layout.event_creation_in_progress)
                    .show()
            } else {
                progressDialog?.dismiss()
            }
        }
    }

    private fun observeEventResult() {
        viewModel.eventCreationResult.observe(this) {
            // A null result is ignored. Otherwise isSuccess() decides between showing the
            // unwrapped MovieEvent and showing the error dialog.
            it?.let {
                if (it.isSuccess()) {
                    showSuccess(it.unwrap())
                } else {
                    showError(it.error)
                }
            }
        }
    }

    private fun observeLoginRequired() {
        viewModel.loginRequired.observe(this) {
            // Any emission starts the login screen under READ_LOGIN_RESULT; the emitted value
            // itself is ignored.
            startActivityForResult(Intent(this, LoginActivity::class.java), READ_LOGIN_RESULT)
        }
    }

    private fun observeLimitState() {
        viewModel.limitState.observe(this) {
            // Maps each limit state to the visibility of the limit message and the purchase
            // layout.
            when (it) {
                CreateEventViewModel.LimitState.NON_PREMIUM_LIMIT_REACHED -> {
                    // The limit message is filled with the arguments 2 and 30, and the purchase
                    // option is shown alongside it.
                    maxEventLimitReachedView.text = getString(R.string.you_have_reached_the_limit_of_events_for_non_premium,
                        2, 30)
                    maxEventLimitReachedView.visibility = View.VISIBLE
                    purchasePremiumLayout.visibility = View.VISIBLE
                }
                CreateEventViewModel.LimitState.PREMIUM_LIMIT_REACHED -> {
                    // At the premium limit the message is shown but the purchase layout is hidden,
                    // since there is nothing further to buy here.
                    maxEventLimitReachedView.text = getString(R.string.you_have_reached_the_limit_of_events_for_premium, 30)
                    maxEventLimitReachedView.visibility = View.VISIBLE
                    purchasePremiumLayout.visibility = View.GONE
                }
                // While the limit is being calculated or has not been reached, both views are
                // hidden.
                CreateEventViewModel.LimitState.CALCULATING, CreateEventViewModel.LimitState.NO_LIMIT_REACHED -> {
                    maxEventLimitReachedView.visibility = View.GONE
                    purchasePremiumLayout.visibility = View.GONE
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the login request code is handled; other results just reach the superclass.
        when (requestCode) {
            READ_LOGIN_RESULT -> {
                // Retry the creation once the user has logged in
                if (resultCode == Activity.RESULT_OK) {
                    // Re-reads the title from the field, so text edited while the login screen was
                    // open is used.
                    viewModel.createEvent(titleField.text.toString())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event)

        setSupportActionBar(findViewById(R.id.toolbar))
        // Keeps the soft keyboard hidden when the screen opens, even though the title field can
        // take focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        analytics = FirebaseAnalytics.getInstance(this)
        // The factory passes the repository, auth and analytics to the view model.
        // ViewModelProvider returns the same instance across configuration changes, so state such
        // as the picked date survives rotation.
        viewModel = ViewModelProvider(this, CreateEventViewModel.Factory(
            Conf.getEventsRepository(), FirebaseAuth.getInstance(), FirebaseAnalytics.getInstance(this)))
            .get(CreateEventViewModel::class.java)

        maxEventLimitReachedView = findViewById(R.id.max_event_limit_reached)

        purchasePremiumLayout = findViewById(R.id.premium_layout)

        titleField = findViewById(R.id.title)

        dateView = findViewById(R.id.date)

        timeView = findViewById(R.id.time)

        // Fills the premium upsell text with the argument 30.
        findViewById<TextView>(R.id.create_up_to_n_events).text =
            getString(R.string.create_up_to_n_events_with_premium_and_many_more, 30)

        // These setup calls must run after the views above are bound, because the date and time
        // observers write to dateView and timeView.
        setupDateView()
        setupTimeView()
        setupPremiumButton()
        showDeletionNote()

        // Observers are tied to this activity's lifecycle, so they stop delivering values once it
        // is destroyed.
        observeEventResult()
        observeInProgress()
        observeLoginRequired()
        observeLimitState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_create_event, menu)

        val createMenuItem = menu.findItem(R.id.action_create_event)
        // Tints the menu icon white using SRC_ATOP.
        createMenuItem.icon.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        // The `!!` requires inProgress to already have a value here. Setting the enabled state now
        // covers any progress change that happened before the menu existed.
        createMenuItem.isEnabled = !viewModel.inProgress.value!!

        saveMenuItem = createMenuItem

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Dismisses the success dialog so it does not outlive the activity window; its dismiss
        // listener is cleared first so closing it here does not finish or start the event screen.
        successDialog?.setOnDismissListener(null)
        successDialog?.dismiss()

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create_event -> {
                // Sends the current title text; any validation of it happens in the view model.
                viewModel.createEvent(titleField.text.toString())
                true
            }
            android.R.id.home -> {
                // The toolbar's up button simply closes this screen.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Removes the premium listener before super.onPause, balancing the registration in onResume,
     * so the view model hears premium changes only while this screen is resumed.
     */
    override fun onPause() {
        (application as Application).removePremiumListener(viewModel)
        super.onPause()
    }

    /**
     * Registers the premium listener after super.onResume; each resume adds it once, and each
     * pause removes it.
     */
    override fun onResume() {
        super.onResume()
        (application as Application).addPremiumListener(viewModel)
    }

    companion object {
        /**
         * Request code that links the login result in onActivityResult to observeLoginRequired.
         */
        private val READ_LOGIN_RESULT = 1;
    }
}
