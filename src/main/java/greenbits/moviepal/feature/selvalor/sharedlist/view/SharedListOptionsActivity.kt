/*
 * Runs the options screen for a shared list tied to a conversation, whose main control is a
 * notifications switch. onCreate reads both ids, builds two view models from ServiceLocator
 * dependencies, then attaches observers. The switch stays disabled until the options view model
 * publishes a non-null flag. Writes the observer makes to the switch are fenced by ignoreChanges,
 * so only user taps call enableNotifications or disableNotifications. Load errors appear as
 * toasts, a loaded but null list closes the screen, and onSaveInstanceState writes the ids back so
 * recreation takes the saved-state path.
 */
package greenbits.moviepal.feature.selvalor.sharedlist.view

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import app.conversation.ConversationDetails
import app.conversation.ConversationResult
import app.di.ServiceLocator
import greenbits.moviepal.R
import app.listdetail.SharedListOptionsViewModel
import app.listdetail.SharedListViewModel
import app.ui.ErrorMessages

class SharedListOptionsActivity : AppCompatActivity() {
    private lateinit var conversationId: String
    private lateinit var sharedListId: String
    private lateinit var sharedListViewModel: SharedListViewModel
    private lateinit var sharedListOptionsViewModel: SharedListOptionsViewModel
    private lateinit var notificationsSwitch: SwitchCompat
    /**
     * True only while observeNotificationsEnabled writes to the switch; the checked-change
     * listener returns early while it is set, so a loaded value is not sent back to the view model
     * as a new toggle.
     */
    private var ignoreChanges = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_shared_list_options)

        setSupportActionBar(findViewById(R.id.toolbar))

        // Obtain the ids from the saved state or the intent:
        if (savedInstanceState != null) {
            // The !! throws if a key is absent, so both ids must be supplied by whoever launches
            // this activity.
            sharedListId = savedInstanceState.getString(SHARED_LIST_ID)!!
            conversationId = savedInstanceState.getString(CONVERSATION_ID)!!
        } else {
            sharedListId = intent.getStringExtra(SHARED_LIST_ID)!!
            conversationId = intent.getStringExtra(CONVERSATION_ID)!!
        }

        notificationsSwitch = findViewById(R.id.switch_shared_list_notifications)

        setupWindowInsets()
        setupNotificationsSwitch()
        // The view models must be created before the observe calls below, because those read
        // lateinit properties and would throw UninitializedPropertyAccessException otherwise.
        initViewModels()
        observeErrors()
        observeNotificationsEnabled()
        observeListState()
    }

    private fun observeListState() {
        sharedListOptionsViewModel.listState.observe(this) {
            // Only an Error state shows a toast here; null and every other state are ignored.
            val sharedListState = it as ConversationResult?
            if (sharedListState is ConversationResult.Error) {
                ErrorMessages.createErrorToast(this, R.string.an_error_occurred, sharedListState.error)
            }
        }
    }

    private fun initViewModels() {
        val userRepository = ServiceLocator.userRepository
        val configStore = ServiceLocator.configStore
        val accountRepository = ServiceLocator.accountRepository
        val traktClient = ServiceLocator.getTraktClient()
        val currentFirebaseUser = FirebaseAuth.getInstance()
        val firestoreRepository = ServiceLocator.firestoreRepository
        // This factory is keyed by the shared list id; ViewModelProvider hands back the same
        // instance for this activity across configuration changes.
        val sharedListViewModelFactory = SharedListViewModel.ViewModelFactory(
            sharedListId,
            userRepository,
            configStore,
            accountRepository,
            traktClient,
            currentFirebaseUser,
            firestoreRepository,
        )
        sharedListViewModel =
            ViewModelProvider(this, sharedListViewModelFactory).get(SharedListViewModel::class.java)

        // Shared list options view model
        val sharedListOptionsViewModelFactory = SharedListOptionsViewModel.Factory(
            conversationId,
            currentFirebaseUser,
            firestoreRepository
        )
        // Unlike the list view model, the options view model is keyed by the conversation id.
        sharedListOptionsViewModel = ViewModelProvider(this, sharedListOptionsViewModelFactory)
            .get(SharedListOptionsViewModel::class.java)
    }

    /**
     * The switch starts disabled so it cannot be toggled before the current setting is known.
     */
    private fun setupNotificationsSwitch() {
        // Checked changes made while applying the loaded state are skipped
        notificationsSwitch.isEnabled = false
        notificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (ignoreChanges) {
                return@setOnCheckedChangeListener
            }
            // Only user toggles reach the view model.
            if (isChecked) {
                sharedListOptionsViewModel.enableNotifications()
            } else {
                sharedListOptionsViewModel.disableNotifications()
            }
        }
    }

    private fun setupWindowInsets() {
        // Edge-to-edge drawing places content under the system bars, so the inner layout is padded
        // by their insets; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.innerLayout)) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom)
            insets
        }
    }

    private fun observeNotificationsEnabled() {
        sharedListOptionsViewModel.notificationsEnabled.observe(this) {
            val notificationsEnabled = it as Boolean?
            ignoreChanges = true
            // A null value means the setting is not known yet, so the switch is shown off and
            // disabled.
            if (notificationsEnabled != null) {
                notificationsSwitch.isEnabled = true
                notificationsSwitch.isChecked = notificationsEnabled
            } else {
                notificationsSwitch.isEnabled = false
                notificationsSwitch.isChecked = false
            }
            // The listener runs synchronously inside the isChecked write, so clearing the flag
            // only after both writes is enough to skip them while later user taps still get
            // through.
            ignoreChanges = false
        }
    }

    private fun observeErrors() {
        sharedListOptionsViewModel.listDetails.observe(this) {
            // A null Result means nothing has arrived yet and is ignored; a failed Result shows a
            // toast; a successful Result holding null details means the list is gone.
            val result = it as Result<ConversationDetails?>?
            if (result != null) {
                val exception = result.exceptionOrNull()
                if (exception != null) {
                    Toast.makeText(
                        this@SharedListOptionsActivity,
                        ErrorMessages.getErrorMessage(
                            this@SharedListOptionsActivity,
                            R.string.an_error_occurred_in_shared_list_options,
                            exception
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    val listDetails = result.getOrNull()
                    if (listDetails == null) {
                        // For example, Result.success(null) reaches this branch and closes the
                        // screen.
                        finish()
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These saved ids make onCreate take its savedInstanceState branch after recreation.
        outState.putString(SHARED_LIST_ID, sharedListId)
        outState.putString(CONVERSATION_ID, conversationId)
    }

    companion object {
        /**
         * The same keys are used for the intent extras and the saved state.
         */
        private const val CONVERSATION_ID = "conversation_id"
        private const val SHARED_LIST_ID = "shared_list_id"
    }
}
