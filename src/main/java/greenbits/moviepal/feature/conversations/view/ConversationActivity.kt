/*
 * Shows one conversation's messages and lets the user post to it. onCreate reads the optional item
 * from the intent or from saved state, then builds the view models from ServiceLocator objects and
 * intent extras, wires the views, attaches observers and requests the first page of messages. Each
 * message list feeds user-profile and movie lookups; the movie results feed poster lookups, and
 * every result is pushed into the shared ConversationAdapter. Older pages load from scroll events
 * and from a check after each layout. Sends go through the conversation view model, and a
 * successful login started from here resends the last text.
 */
package greenbits.moviepal.feature.conversations.view

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.auth.TraktClientHolder
import app.conversation.ItemType
import app.conversation.SharedListMovieAddedConversationMessage as MovieAddedMessage
import app.conversation.SharedListMovieRemovedConversationMessage as MovieRemovedMessage
import app.conversation.UserConversationMessage
import app.di.ServiceLocator
import app.image.AltUrlBuilder
import app.ui.ErrorMessages
import app.viewmodel4.AvatarViewModel
import app.viewmodel4.ConversationViewModel
import app.viewmodel4.ImageCacheViewModel
import app.viewmodel4.MovieInfoViewModel
import app.viewmodel4.UserViewModel
import movies.id.ItemRef
import greenbits.moviepal.R
import greenbits.moviepal.feature.login.view.LoginActivity

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * Expects string extras conversation_id, parent_type and parent_id; if any is missing, the !! in
 * setUpViewModels throws during onCreate.
 */
class ConversationActivity : AppCompatActivity() { 

    private lateinit var postersViewModel: ImageCacheViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ConversationAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var noMessagesPlaceholder: ViewGroup
    private lateinit var userPhotoView: ImageView
    private lateinit var userMessageField: EditText
    private lateinit var sendMessageButton: View

    /**
     * Kept after the field is cleared, so onActivityResult can send the same text again once login
     * succeeds.
     */
    private var lastSentText: String = ""

    private lateinit var conversationId: String

    /**
     * Both item fields stay null when neither the intent nor the saved state carries them;
     * readItemFromBundle fills them before the view models are built.
     */
    private var itemType: ItemType? = null

    private var itemId: ItemRef? = null

    /**
     * Built once in onCreate from raw resources, and reused for every send and every receive
     * event.
     */
    private lateinit var messageSentRingtone: Ringtone
    private lateinit var messageReceivedRingtone: Ringtone

    private lateinit var broadcastManager: LocalBroadcastManager

    private lateinit var usersViewModel: UserViewModel
    private lateinit var conversationMessagesViewModel: ConversationViewModel
    private lateinit var currentUserPhotoUrlViewModel: AvatarViewModel
    private lateinit var moviesViewModel: MovieInfoViewModel

    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_conversation)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        broadcastManager = LocalBroadcastManager.getInstance(this)

        // The android.resource URI combines the package name with the raw resource id, so
        // RingtoneManager can play a bundled sound.
        messageSentRingtone =
                RingtoneManager.getRingtone(applicationContext, Uri.parse("android.resource://$packageName/${R.raw.ss_sound_message_sent}"))
        messageReceivedRingtone =
                RingtoneManager.getRingtone(applicationContext, Uri.parse("android.resource://$packageName/${R.raw.ss_sound_message_received}"))

        // Must run before setUpViewModels, which passes itemType and itemId to the conversation
        // view model's factory.
        readItemFromBundle(savedInstanceState)

        setUpViewModels()

        recyclerView = findViewById(R.id.recyclerView)
        // conversationId is set inside setUpViewModels, so the adapter can only be created after
        // it; the flag is true only when an item type was supplied.
        adapter = ConversationAdapter(conversationId, itemType != null)
        recyclerView.adapter = adapter
        // reverseLayout is true, so position 0 (the newest message) sits at the bottom, and higher
        // positions hold older messages further up.
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        recyclerView.layoutManager = layoutManager

        noMessagesPlaceholder = findViewById(R.id.noMessagesPlaceholder)
        userPhotoView = findViewById(R.id.sendersPhotoImage)

        userMessageField = findViewById(R.id.userMessageField)
        sendMessageButton = findViewById(R.id.sendMessageButton)

        setUpWindowInsets()
        attachTextWatcher()
        attachScrollListener()
        attachSendListener()
        observeUsers()
        observeMessages()
        observeMovies()
        observePhotoUrl()
        observeSendResults()
        observeLoginRequests()
        observeReceivedMessages()
        observePosters()

        // Only the first page is requested here; later pages come through loadMoreMessages.
        conversationMessagesViewModel.loadMessages()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        // A null itemType is stored as null and read back as null by readItemFromBundle.
        outState.putSerializable(BUNDLE_KEY_ITEM_TYPE, itemType)

        val itemId = itemId
        // When there is no id, the key is left out, so the restore falls back to the Int.MIN_VALUE
        // default and yields null.
        if (itemId != null)
            outState.putInt(BUNDLE_KEY_ITEM_ID, itemId.id)
    }

    override fun onStart() {

        super.onStart()

        // Listens only for the action built from this conversation's id, and only between onStart
        // and onStop, where it is unregistered.
        broadcastManager.registerReceiver(receiver, IntentFilter("conversation_$conversationId"))

        val notificationManager = getSystemService(NotificationManager::class.java)!!

        // Notifications are matched by tag against the conversation id, so opening the screen
        // dismisses only this conversation's notifications.
        for (notification in notificationManager.activeNotifications)
            if (notification.tag == conversationId)
                notificationManager.cancel(notification.tag, notification.id)
    }

    override fun onStop() {

        broadcastManager.unregisterReceiver(receiver)

        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and cancelled logins are ignored here.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK)
            // A successful login resends the text last handed to the view model from the field.
            conversationMessagesViewModel.sendMessage(lastSentText)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up button closes the screen rather than navigating elsewhere.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setUpWindowInsets() {

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearLayout), ::applyWindowInsets)
    }

    private fun applyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {

        // Combining system bars and IME means the bottom padding grows to the keyboard height
        // while it is open, which keeps the input row above it.
        val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())

        v.setPadding(insets.left, insets.top, insets.right, insets.bottom)

        // The insets are returned unchanged, so they continue to be dispatched as received.
        return windowInsets
    }

    /**
     * Requests the next page when no load is running, the end has not been reached, and the
     * visible range reaches half the list. Example: with 20 loaded items, 8 laid-out children and
     * last visible position 3, 8 + 3 = 11 ≥ 10, so a load starts; with last visible position 1, 9
     * < 10, so nothing happens.
     */
    private fun loadMoreMessages() {

        val isLoading = conversationMessagesViewModel.isLoading
        val isEndReached = conversationMessagesViewModel.isEndReached()
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        if (!isLoading && !isEndReached) {

            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount * 0.5f) {

                conversationMessagesViewModel.loadMessages()
            }
        }
    }

    private fun setUpViewModels() {

        val userRepository = ServiceLocator.accountRepository
        val eventDispatcher = ServiceLocator.eventDispatcher

        usersViewModel = ViewModelProvider(
                this, UserViewModel.UserViewModelFactory(userRepository, eventDispatcher))
            .get(UserViewModel::class.java)

        // getStringExtra returns null for a missing extra, and the !! then throws.
        conversationId = intent.getStringExtra("conversation_id")!!

        val parentRootCollection = intent.getStringExtra("parent_type")!!
        val parentId = intent.getStringExtra("parent_id")!!

        val itemType = itemType
        val itemId = itemId

        val firestoreRepository = ServiceLocator.firestoreRepository
        val authInstance = FirebaseAuth.getInstance()
        val analytics = FirebaseAnalytics.getInstance(this)

        // The factory receives the item captured by readItemFromBundle; ViewModelProvider returns
        // the existing instance after a configuration change, so the first arguments win.
        conversationMessagesViewModel = ViewModelProvider(this,
            ConversationViewModel.ConversationViewModelFactory(conversationId, parentRootCollection, parentId, itemType, itemId, firestoreRepository, authInstance, analytics))
                .get(ConversationViewModel::class.java)

        val user = FirebaseAuth.getInstance()
        val traktRepository = ServiceLocator.remoteRepository

        currentUserPhotoUrlViewModel = ViewModelProvider(this,
            AvatarViewModel.AvatarViewModelFactory(user, traktRepository, eventDispatcher))
                .get(AvatarViewModel::class.java)

        val movieApi = TraktClientHolder.service

        moviesViewModel = ViewModelProvider(this,
            MovieInfoViewModel.MovieInfoViewModelFactory(movieApi))
                .get(MovieInfoViewModel::class.java)

        val imageRepository = ServiceLocator.configStore

        postersViewModel = ViewModelProvider(this,
            ImageCacheViewModel.ImageCacheViewModelFactory(imageRepository))
                .get(ImageCacheViewModel::class.java)
    }

    private fun observeMessages() {

        // The placeholder is shown only for a non-null empty list; a null list hides it but still
        // clears the adapter through the empty-list fallback below.
        conversationMessagesViewModel.getMessages.observe(this) { messages ->

            noMessagesPlaceholder.visibility =
                    if (messages?.isEmpty() == true) View.VISIBLE
                    else View.GONE

            val safeMessages = messages ?: emptyList()
            adapter.items = safeMessages

            // Senders are passed in message order, including repeats; the users view model gets
            // the whole list on every update.
            usersViewModel.loadUsers(safeMessages.map { it.sender })

            // check again for more messages once the list has been laid out
            recyclerView.post { loadMoreMessages() }

            // collect the ids of the movies the messages refer to
            val imageRefs = HashSet<Int>()

            // Only movie references are gathered; a user message about a non-movie item and every
            // other message type add nothing, and the set drops duplicate ids.
            for (msg in safeMessages) {

                when (msg) {

                    is UserConversationMessage -> {

                        if (msg.itemType == ItemType.MOVIE) {

                            // A user message marked MOVIE must carry an itemId, otherwise the !!
                            // throws.
                            imageRefs.add(msg.itemId!!.id)
                        }
                    }
                    is MovieAddedMessage -> {

                        imageRefs.add(msg.movieId.id)
                    }
                    is MovieRemovedMessage -> {

                        imageRefs.add(msg.movieId.id)
                    }
                }
            }

            // The movie results arrive through observeMovies, which then triggers poster loading.
            moviesViewModel.loadMovies(imageRefs)
        }

        conversationMessagesViewModel.getErrors.observe(this) { exception ->

            if (exception != null) {

                // A null error value shows nothing.
                ErrorMessages.createErrorToast(this, R.string.lm_an_error_occurred_while_retrieving_messages, exception)
            }
        }
    }

    private fun observeLoginRequests() {

        // Each emission opens LoginActivity; its result comes back through onActivityResult with
        // REQUEST_LOGIN.
        conversationMessagesViewModel.getInputCleared.observe(this) {

            val loginIntent = Intent(this, LoginActivity::class.java)

            startActivityForResult(loginIntent, REQUEST_LOGIN)
        }
    }

    private fun observeSendResults() {

        conversationMessagesViewModel.getSendResult.observe(this) { result ->

            result.onSuccess {

                // stop before play restarts the sound when a previous send is still playing it.
                messageSentRingtone.stop()
                messageSentRingtone.play()
            }

            result.onFailure {

                val exception = it

                // A NOT_FOUND Firestore error gets its own message; every other failure goes to
                // the generic error toast with the exception.
                if (exception is FirebaseFirestoreException &&
                    exception.code == FirebaseFirestoreException.Code.NOT_FOUND) {

                    Toast.makeText(this, R.string.lm_it_looks_like_our_conversation_was_removed, Toast.LENGTH_SHORT).show()
                } else {

                    ErrorMessages.createErrorToast(this, R.string.fc_a_problem_was_encountered_while_sending_your_message, exception)
                }
            }
        }
    }

    private fun observeMovies() {

        moviesViewModel.movies.observe(this) { movies ->

            if (movies != null) {

                adapter.movies = movies

                // Movies without a value are dropped before the poster request.
                val posters = movies.values.filterNotNull()

                postersViewModel.loadImages(posters)
            }
        }
    }

    private fun observeReceivedMessages() {

        conversationMessagesViewModel.getScrollEvents.observe(this) {

            messageReceivedRingtone.stop()
            messageReceivedRingtone.play()
        }
    }

    private fun observePhotoUrl() {

        currentUserPhotoUrlViewModel.getAvatarUrlLiveData.observe(this) { avatarUrl ->

            loadUserPhoto(avatarUrl)
        }
    }

    private fun loadUserPhoto(photoUrl: String?) {

        val requestManager = Glide.with(this)
        val photoRequest = requestManager.load(photoUrl)

        photoRequest.into(userPhotoView)
    }

    private fun observePosters() {

        // A null emission fails the !! and throws.
        postersViewModel.getLiveImages.observe(this) { liveImages ->

            applyPosters(liveImages!!)
        }
    }

    /**
     * Entries with empty lists are removed first, so first() cannot throw; a first element that is
     * not an AltUrlBuilder fails the cast.
     */
    private fun applyPosters(liveImages: Map<ItemRef, List<Any>>) {

        // Each movie's first poster is the one shown.
        adapter.posterImages = liveImages.filterValues { it.isNotEmpty() }.mapValues { it.value.first() as AltUrlBuilder }
    }

    private fun observeUsers() {

        usersViewModel.getLiveUsers.observe(this) { users ->

            val safeUsers = users ?: emptyMap()

            // A null map becomes an empty map, so the adapter always receives a non-null map.
            adapter.userProfiles = safeUsers
        }
    }

    /**
     * Int.MIN_VALUE marks an absent id in both sources, so a stored id equal to Int.MIN_VALUE is
     * read back as null.
     */
    private fun readItemFromBundle(bundle: Bundle?) {

        // if the saved instance state is null,
        // then get the item from the intent extras,
        // otherwise, get the item from the saved instance state.

        if (bundle == null) {

            // check if an item type and item id were passed in the extras

            itemType = intent.getSerializableExtra(EXTRA_ITEM_TYPE) as ItemType?

            val itemId: Int = intent.getIntExtra(EXTRA_ITEM_ID, Int.MIN_VALUE)

            this.itemId =

                if (itemId != Int.MIN_VALUE) {

                    ItemRef(itemId)

                } else null
        } else {

            // read from the saved instance state

            itemType = bundle.getSerializable(BUNDLE_KEY_ITEM_TYPE) as ItemType?

            val itemId: Int = bundle.getInt(BUNDLE_KEY_ITEM_ID, Int.MIN_VALUE)

            this.itemId =

                if (itemId != Int.MIN_VALUE) {

                    ItemRef(itemId)

                } else null
        }
    }

    private fun attachScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Negative dy means the user is scrolling toward the top, where the reversed
                // layout keeps older messages.
                if (dy < 0) {
                    loadMoreMessages()
                }
            }
        })
    }

    private fun attachSendListener() {

        sendMessageButton.setOnClickListener(::sendMessage)
    }

    /**
     * The text is saved before the view model call and before clearing, so a later login can
     * resend it.
     */
    private fun sendMessage(view: View) {

        lastSentText = userMessageField.text.toString()
        conversationMessagesViewModel.sendMessage(lastSentText)
        // Clearing fires the text watcher, which hides the send button again.
        userMessageField.text.clear()
    }

    private fun attachTextWatcher() {

        userMessageField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val fieldText = s.toString()

                // Whitespace-only text counts as blank, so the button cannot be pressed for it.
                if (fieldText.isBlank()) {
                    sendMessageButton.visibility = View.GONE
                } else {
                    sendMessageButton.visibility = View.VISIBLE
                }
            }
        })
    }

    companion object {

        /**
         * Matched in onActivityResult to recognise the login screen's result.
         */
        private const val REQUEST_LOGIN = 1

        private const val EXTRA_ITEM_TYPE = "item_type"

        private const val EXTRA_ITEM_ID = "item_id"

        /**
         * These keys hold the same strings as the extras, but they are read from the saved-state
         * bundle instead of the intent.
         */
        private const val BUNDLE_KEY_ITEM_ID = "item_id"

        private const val BUNDLE_KEY_ITEM_TYPE = "item_type"
    }
}
