/*
 * Shows an options screen for one shared list whose only control is a notifications switch. The
 * list id and conversation id come from the saved state or, on first launch, from the intent
 * extras, and both factories need them. The activity then builds two view models and watches three
 * streams from the options model. List state closes the screen or shows an error, the enabled flag
 * drives the switch, and a failed update shows an error dialog. The switch stays disabled until a
 * non-null enabled value arrives.
 */
package greenbits.moviepal.feature.sharedmovielists.sharedmovielist.view

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider

import com.google.firebase.auth.FirebaseAuth

import greenbits.moviepal.app.sharedlists.sharedlist.viewmodel.SharedListOptionsViewModel
import greenbits.moviepal.app.sharedlists.sharedlist.viewmodel.SharedListViewModel
import greenbits.moviepal.app.data.repository.NotificationsUpdateResult

import greenbits.moviepal.R
import greenbits.moviepal.conf.Conf
import greenbits.moviepal.ui.util.ErrorDialogs

class SharedListOptionsActivity : AppCompatActivity() {

    private lateinit var notificationsSwitch: SwitchCompat
    /**
     * True only around the observer's own isChecked writes, which call the change listener
     * synchronously, so the listener sees it true for exactly those writes.
     */
    private var updatingFromModel = false

    private lateinit var sharedListId: String
    private lateinit var conversationId: String

    private lateinit var sharedListOptionsViewModel: SharedListOptionsViewModel
    private lateinit var sharedListViewModel: SharedListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_list_options)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Saved state wins over the intent; the !! means a missing id throws, so the activity must
        // be started with both extras.
        if (savedInstanceState != null) {
            sharedListId = savedInstanceState.getString(SHARED_LIST_ID)!!
            conversationId = savedInstanceState.getString(CONVERSATION_ID)!!
        } else {
            sharedListId = intent.getStringExtra(SHARED_LIST_ID)!!
            conversationId = intent.getStringExtra(CONVERSATION_ID)!!
        }

        notificationsSwitch = findViewById(R.id.toggle_notifications)
        // The listener uses sharedListOptionsViewModel, which is only assigned by initViewModels
        // below. The switch is disabled here, so the user cannot toggle it before a value arrives.
        setupNotificationsSwitch()

        // This must follow the id assignment because both factories take the ids. The observers
        // must come after it because they read the view models.
        initViewModels()
        observeListState()
        observeNotificationsEnabled()
        observeNotificationsUpdate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys let onCreate restore the ids after the activity is recreated.
        outState.putString(SHARED_LIST_ID, sharedListId)
        outState.putString(CONVERSATION_ID, conversationId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up button closes this screen instead of navigating elsewhere.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun setupNotificationsSwitch() {
        notificationsSwitch.isEnabled = false
        // Changes made while the switch moves to the stored value (set by
        // observeNotificationsEnabled) are skipped so they do not send an enable or disable request
        // back to the view model. Only the user's changes reach the view model.
        notificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            // Check changes made by the observer are ignored
            if (updatingFromModel) {
                return@setOnCheckedChangeListener
            }
            if (isChecked) {
                sharedListOptionsViewModel.enableNotifications()
            } else {
                sharedListOptionsViewModel.disableNotifications()
            }
        }
    }

    private fun initViewModels() {
        val factory = SharedListViewModel.Factory(
            sharedListId,
            Conf.getSelvaLorRepository(),
            Conf.getMediaImageCache(),
            Conf.getUsersRepository(),
            Conf.getTraktUsersRepository(),
            FirebaseAuth.getInstance(),
            Conf.getConversationsRepository()
        )
        // ViewModelProvider hands back the existing instance after recreation, so the factory only
        // runs the first time.
        sharedListViewModel = ViewModelProvider(this, factory).get(SharedListViewModel::class.java)

        val factory2 = SharedListOptionsViewModel.Factory(
            conversationId,
            FirebaseAuth.getInstance(),
            Conf.getConversationsRepository()
        )
        sharedListOptionsViewModel = ViewModelProvider(this, factory2).get(SharedListOptionsViewModel::class.java)
    }

    private fun observeListState() {
        sharedListOptionsViewModel.listState().observe(this) { state ->
            when {
                // A null state is ignored.
                state == null -> {}
                state.isSuccess -> {
                    // A successful load with no data closes the screen; success with data changes
                    // nothing here.
                    if (state.data() == null) {
                        finish()
                    }
                }
                else -> {
                    // Any state that is neither null nor successful shows an error dialog built
                    // from state.error.
                    ErrorDialogs.showError(this, R.string.error_loading_options, state.error)
                }
            }

        }
    }

    private fun observeNotificationsEnabled() {
        sharedListOptionsViewModel.notificationsEnabled.observe(this) { enabled ->
            if (enabled != null) {
                notificationsSwitch.isEnabled = true
                updatingFromModel = true
                notificationsSwitch.isChecked = enabled
                updatingFromModel = false
            } else {
                notificationsSwitch.isEnabled = false
                updatingFromModel = true
                notificationsSwitch.isChecked = false
                updatingFromModel = false
            }
        }
    }

    private fun observeNotificationsUpdate() {
        sharedListOptionsViewModel.notificationsUpdate().observe(this) { result ->
            when (result) {
                is NotificationsUpdateResult.Failure -> {
                    ErrorDialogs.showNotificationError(
                        this,
                        R.string.error_enabling_or_disabling_notifications,
                        result.error
                    )
                }
            }
        }
    }

    companion object {

        /**
         * The same keys serve as the intent extra names and the saved-state bundle keys.
         */
        private const val SHARED_LIST_ID = "shared_list_id"
        private const val CONVERSATION_ID = "conversation_id"
    }
}
