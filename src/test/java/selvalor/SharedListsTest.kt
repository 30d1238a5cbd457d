/*
 * Exercises shared lists across Firebase Auth, Realtime Database and Firestore. It covers movies
 * going in and out through a movie's dialog; renaming, deleting, joining and leaving on the list
 * screen; the list's chat and notification options; push messages; and the premium limits. Lists
 * and items are made through the app's user repository inside MainScope coroutines, because
 * Firestore answers on the main thread. The test then runs the main looper with idleUntil until
 * the Deferred completes. Results are checked in the views and by reading Firestore directly under
 * selvaLor/{id}. Both the Firebase and Trakt accounts are signed out after each test.
 */
package selvalor

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import greenbits.moviepal.feature.sharedlists.create.view.CreateSharedListActivity
import org.junit.Assert.assertFalse
import android.widget.CheckBox
import android.app.Notification
import android.os.Looper
import java.time.Duration
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import greenbits.moviepal.net.messaging.MyFirebaseMessagingService
import org.robolectric.Shadows.shadowOf
import android.net.Uri
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import greenbits.moviepal.feature.conversations.view.ConversationActivity
import greenbits.moviepal.feature.login.view.LoginActivity
import android.widget.CompoundButton
import greenbits.moviepal.feature.selvalor.sharedlist.view.SharedListOptionsActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import greenbits.moviepal.feature.selvalor.sharedlist.view.SharedListActivity
import org.robolectric.RuntimeEnvironment
import app.model.TitleDetails
import com.google.firebase.firestore.FirebaseFirestore
import movies.id.ItemRef
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.openMovie
import testing.startedScreen
import app.di.ServiceLocator
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.lorlavo.support.UserSync
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.signOut

/**
 * getCompleted on a Deferred is experimental in kotlinx.coroutines, hence the opt-in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SharedListsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() {
        // Both accounts are cleared: Firebase's directly, and the app's Trakt account through
        // signOut.
        FirebaseAuth.getInstance().signOut()
        signOut()
    }

    /** Signs a new account in, and keeps it in users/{uid}, as the login screen does. */
    private fun signIn(email: String) = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-1").result.user!!.also {
        UserSync.syncUser(FirebaseDatabase.getInstance(), it)
    }

    /** Makes shared lists on the main thread, where Firestore answers, and gives their ids. */
    private fun sharedLists(uid: String, vararg names: String): List<String> {
        // Lists are created one after another in the given order, so the ids line up with the
        // names; getOrThrow turns a failed creation into an exception.
        val made = MainScope().async { names.map { ServiceLocator.userRepository.createSharedList(it, uid).getOrThrow() } }
        idleUntil { made.isCompleted }
        // getCompleted returns the ids once idleUntil has seen completion, or rethrows the
        // coroutine's failure.
        return made.getCompleted()
    }

    private fun addToList(movie: TitleDetails, listId: String, uid: String) {
        val added = MainScope().async {
            // Takes the first value the list's flow emits; getOrThrow throws on failure, and the
            // pair's first part, asserted non-null, is the list passed to addItem.
            val list = ServiceLocator.userRepository.watchSharedList(listId).first().getOrThrow().first!!
            ServiceLocator.userRepository.addItem(movie, list, uid)
        }
        // Waiting here keeps the item from still being pending when the next step opens or counts
        // the list.
        idleUntil { added.isCompleted }
    }

    private fun moviesIn(listId: String): List<Int> {
        // Reads the items subcollection straight from Firestore, bypassing the app's repository.
        val items = FirebaseFirestore.getInstance().collection("selvaLor").document(listId).collection("items").get()
        idleUntil { items.isComplete }
        // Firestore returns whole numbers as Long, so the field goes through Number before toInt.
        return items.result.documents.map { (it["traktId"] as Number).toInt() }
    }

    /** The dialog that a movie screen's "Shared lists" button opens. */
    private fun openSharedListsOf(traktId: Int): View {
        // openMovie gives a movie screen; its button shows a dialog, taken as the latest one
        // Robolectric recorded.
        openMovie(traktId).findViewById<View>(R.id.movie_shared_lists_button).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun aMovieGoesIntoOneSharedListAndOutOfAnother() {
        val ana = signIn("ana@example.com")
        // Destructuring takes the first two ids, in creation order.
        val (friday, anime) = sharedLists(ana.uid, "Friday films", "Anime nights")
        // Only the second list starts out holding movie 2.
        addToList(openMovie(2).titleDetails, anime, ana.uid)
        val dialog = openSharedListsOf(2)
        idleUntil { findText(dialog, "Friday films") != null && findText(dialog, "Anime nights") != null }
        val fridayBox = findText(dialog, "Friday films") as CheckBox
        val animeBox = findText(dialog, "Anime nights") as CheckBox
        // Each checkbox mirrors whether the movie is already in that list: out of the first, in
        // the second.
        assertEquals(false to true, fridayBox.isChecked to animeBox.isChecked)

        fridayBox.performClick()
        animeBox.performClick()
        // Toggling both boxes and applying moves the movie: the first list then holds listOf(2)
        // and the second is empty.
        dialog.findViewById<View>(R.id.apply).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Successfully updated shared lists", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(2) to emptyList<Int>(), moviesIn(friday) to moviesIn(anime))
    }

    @Test
    fun aFullListTakesNoMoreMoviesWithoutPremium() {
        val sam = signIn("sam@example.com")
        val (list) = sharedLists(sam.uid, "Too many")
        // These details are copied with ids 101 to 120, twenty distinct items that fill the list,
        // so movie 2 would be the twenty-first.
        val movie = openMovie(1).titleDetails
        // Remote Config's limit for a list without premium is 20 items.
        for (id in 101..120) addToList(movie.copy(traktId = ItemRef(id)), list, sam.uid)
        val dialog = openSharedListsOf(2)
        idleUntil { findText(dialog, "Too many") != null }
        // Ticking the full list shows the limit warning and disables apply.
        findText(dialog, "Too many")!!.performClick()

        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.exceedsLimit).visibility)
        assertFalse(dialog.findViewById<View>(R.id.apply).isEnabled)
        assertEquals(
            "You have reached the limit of 20 items per list. Go premium for more.",
            dialog.findViewById<TextView>(R.id.reachedLimitMessage).text.toString(),
        )
        // Nothing was added: the list still holds twenty items.
        assertEquals(20, moviesIn(list).size)
    }

    /** The list's screen as the shared lists tab opens it, from its row. */
    private fun openSharedList(name: String): SharedListActivity {
        // The row is found by its name on a fresh main screen, and the click goes to the text's
        // parent, the row view.
        val main = sharedListsTab()
        idleUntil { findText(main.window.decorView, name) != null }
        (findText(main.window.decorView, name)!!.parent as View).performClick()
        // startedScreen gives the intent the click started, and the list screen is built from it.
        return Robolectric.buildActivity(SharedListActivity::class.java, startedScreen(SharedListActivity::class.java)).setup().get()
    }

    /** The list's screen as its notifications open it, by its id, for a user who may join it. */
    private fun openById(list: String): SharedListActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SharedListActivity::class.java).putExtra("shared_list_id", list)
        val screen = Robolectric.buildActivity(SharedListActivity::class.java, intent).setup().get()
        // Opened by id for an account that is not a member, the screen shows the join button, and
        // the wait ends only then.
        idleUntil { screen.findViewById<View>(R.id.shared_list_join).visibility == View.VISIBLE }
        return screen
    }

    private fun assertGone(list: String) {
        // A missing document shows the list was removed from Firestore, not only from the screen.
        val gone = FirebaseFirestore.getInstance().collection("selvaLor").document(list).get()
        idleUntil { gone.isComplete }
        assertFalse(gone.result.exists())
    }

    @Test
    fun aListShowsItsMoviesAndIsRenamedAndDeleted() {
        val ana = signIn("ana.lists@example.com")
        val (list) = sharedLists(ana.uid, "Weekend")
        val first = openMovie(1).titleDetails
        val second = openMovie(2).titleDetails
        addToList(first, list, ana.uid)
        addToList(second, list, ana.uid)
        val screen = openSharedList("Weekend")
        // Both movie titles appear once the items load; the members line names members by email.
        idleUntil { findText(screen.window.decorView, second.title) != null }
        assertNotNull(findText(screen.window.decorView, first.title))
        assertEquals("ana.lists@example.com", screen.findViewById<TextView>(R.id.shared_list_members).text.toString())

        screen.findViewById<View>(R.id.shared_list_rename).performClick()
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        (findText(rename.window!!.decorView, "Weekend") as EditText).setText("Long weekend")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val title = screen.findViewById<TextView>(R.id.shared_list_title)
        idleUntil { title.text.toString() == "Long weekend" }

        screen.findViewById<View>(R.id.shared_list_delete).performClick()
        // Deleting finishes the screen, and the document must be gone as well.
        idleUntil { screen.isFinishing }
        assertGone(list)
    }

    @Test
    fun anotherUserJoinsAListAndLeavesIt() {
        val ana = signIn("ana.joins@example.com")
        val (list) = sharedLists(ana.uid, "Book club")
        // The owner signs out and a second account signs in before the list is opened by id.
        FirebaseAuth.getInstance().signOut()
        signIn("bo@example.com")
        val screen = openById(list)
        val join = screen.findViewById<View>(R.id.shared_list_join)
        // A non-member sees no delete button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.shared_list_delete).visibility)

        join.performClick()
        val members = screen.findViewById<TextView>(R.id.shared_list_members)
        // After the join, members are listed comma-separated with the owner first, and the join
        // button hides.
        idleUntil { members.text.toString() == "ana.joins@example.com, bo@example.com" }
        assertEquals(View.GONE, join.visibility)

        screen.findViewById<View>(R.id.shared_list_leave).performClick()
        // Leaving removes the second account from the line and brings the join button back.
        idleUntil { members.text.toString() == "ana.joins@example.com" }
        assertEquals(View.VISIBLE, join.visibility)
    }

    @Test
    fun theLastMemberLeavingDeletesTheList() {
        val ana = signIn("ana.leaves@example.com")
        val (list) = sharedLists(ana.uid, "Solo")
        val screen = openSharedList("Solo")
        val leave = screen.findViewById<View>(R.id.shared_list_leave)
        // The leave button shows once membership loads; when the only member leaves, the screen
        // finishes and the document is deleted.
        idleUntil { leave.visibility == View.VISIBLE }
        leave.performClick()
        idleUntil { screen.isFinishing }
        assertGone(list)
    }

    @Test
    fun theListsNotificationsAreMutedAndUnmutedInItsOptions() {
        val ana = signIn("ana.options@example.com")
        val (list) = sharedLists(ana.uid, "Quiet list")
        val screen = openSharedList("Quiet list")
        val options = screen.findViewById<View>(R.id.shared_list_options)
        idleUntil { options.visibility == View.VISIBLE }
        options.performClick()
        // The options screen is built from the intent the options click started; its switch
        // enables once the preference loads, and it starts checked.
        val optionsScreen = Robolectric.buildActivity(SharedListOptionsActivity::class.java, startedScreen(SharedListOptionsActivity::class.java)).setup().get()
        val switch = optionsScreen.findViewById<CompoundButton>(R.id.switch_shared_list_notifications)
        idleUntil { switch.isEnabled }
        assertTrue(switch.isChecked)

        val conversation = FirebaseFirestore.getInstance().collection("conversations")
            .document(optionsScreen.intent.getStringExtra("conversation_id")!!)
        // get with a dotted path reads the nested field, or null when it is absent; each call
        // waits for its own read.
        fun muted(): Any? = conversation.get().also { idleUntil { it.isComplete } }.result.get("notificationPreferences.${ana.uid}.muteAll")
        switch.performClick()
        // Turning the switch off writes muteAll as true for this account.
        idleUntil { muted() == true }
        assertFalse(switch.isChecked)
        switch.performClick()
        // Turning it back on removes the field, so null, not false, is expected.
        idleUntil { muted() == null && switch.isChecked }
        assertNull(muted())

        // Once the list is gone, so are its options.
        screen.findViewById<View>(R.id.shared_list_delete).performClick()
        idleUntil { optionsScreen.isFinishing }
        assertTrue(optionsScreen.isFinishing)
    }

    private fun openChat(intent: Intent): ConversationActivity {
        // Robolectric's media player opens only the sounds that it is told of: the chat's two.
        val app = RuntimeEnvironment.getApplication()
        for (sound in listOf(R.raw.ss_sound_message_sent, R.raw.ss_sound_message_received)) {
            // Each sound is registered under its android.resource URI, built from the package name
            // and the resource id.
            val uri = Uri.parse("android.resource://${app.packageName}/$sound")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo())
        }
        return Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()
    }

    @Test
    fun membersChatAboutTheListAndSeeItsEvents() {
        // The chat names members by the name in their account, as a Google sign-in gives it.
        fun named(name: String, email: String) = signIn(email).also {
            // setValue on the name child leaves the rest of the user record as signIn stored it.
            FirebaseDatabase.getInstance().getReference("users").child(it.uid).child("name").setValue(name)
        }
        val ana = named("Ana", "ana.chat@example.com")
        val (list) = sharedLists(ana.uid, "Movie night")
        val movie = openMovie(1).titleDetails
        // The owner adds a movie before anyone joins, so the chat later shows that event too.
        addToList(movie, list, ana.uid)
        FirebaseAuth.getInstance().signOut()
        named("Cy", "cy@example.com")
        val screen = openById(list)
        val join = screen.findViewById<View>(R.id.shared_list_join)
        join.performClick()
        val chatButton = screen.findViewById<View>(R.id.shared_list_chat)
        // The chat button shows only once the join has taken effect.
        idleUntil { chatButton.visibility == View.VISIBLE }
        chatButton.performClick()
        val chat = openChat(startedScreen(ConversationActivity::class.java)!!)
        // Join and add events appear in the chat as lines naming the member.
        idleUntil { findText(chat.window.decorView, "Cy joined the list") != null }
        assertNotNull(findText(chat.window.decorView, "Ana added ${movie.title}"))

        chat.findViewById<EditText>(R.id.userMessageField).setText("Popcorn is on me")
        chat.findViewById<View>(R.id.sendMessageButton).performClick()
        idleUntil { findText(chat.window.decorView, "Popcorn is on me") != null }
        assertNotNull(findText(chat.window.decorView, "Popcorn is on me"))

        // The other member reads it under the sender's name.
        FirebaseAuth.getInstance().signOut()
        // The owner signs back in with signIn's fixed password, and the same chat intent is opened
        // again.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana.chat@example.com", "secret-1")
        val again = openChat(chat.intent)
        idleUntil { findText(again.window.decorView, "Popcorn is on me") != null }
        // The message text sits two levels below its row view, whose time line is then read.
        val row = findText(again.window.decorView, "Popcorn is on me")!!.parent.parent as View
        // The time line starts with the sender's account name and a separator, so the message is
        // attributed to the second member.
        idleUntil { row.findViewById<TextView>(R.id.user_msg_time_view).text.startsWith("Cy · ") }
        assertTrue(row.findViewById<TextView>(R.id.user_msg_time_view).text.startsWith("Cy · "))

        // Signed out, sending asks for the sign-in first.
        FirebaseAuth.getInstance().signOut()
        again.findViewById<EditText>(R.id.userMessageField).setText("Me too")
        again.findViewById<View>(R.id.sendMessageButton).performClick()
        // With no account signed in, sending starts the login screen.
        assertNotNull(startedScreen(LoginActivity::class.java))
    }

    @Test
    fun theDevicesMessagingTokenReachesTheBackend() {
        val dee = signIn("dee@example.com")
        // Half a second after its start, the application's TokenRefresher listens to the sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val token = FirebaseMessaging.getInstance().token.result
        // The backend keys messaging tokens by uid, so it must hold this device's token under the
        // new account.
        idleUntil { StandIns.backend.messagingTokens[dee.uid] == token }
        assertEquals(token, StandIns.backend.messagingTokens[dee.uid])

        // A new token given to the service's onNewToken must replace the stored one.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("a-new-token")
        idleUntil { StandIns.backend.messagingTokens[dee.uid] == "a-new-token" }
        assertEquals("a-new-token", StandIns.backend.messagingTokens[dee.uid])
    }

    @Test
    fun pushedEventsShowTheirNotificationsUnlessTheChatIsOpen() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Messages go straight to onMessageReceived as data maps, with no push delivery involved.
        service.onMessageReceived(
            RemoteMessage(mapOf("type" to "shared_list_item_added", "sharedListId" to "list-1", "sharedListName" to "Movie night", "personName" to "Ana", "itemTitle" to "Harbour Lights")),
        )
        // Exactly one notification exists: the item-added one, with the list name in its title and
        // the person and item in its text.
        val added = notifications.allNotifications.single()
        assertEquals("New item in Movie night" to "Ana added Harbour Lights", added.extras.getString(Notification.EXTRA_TITLE) to added.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Its content intent opens SharedListActivity for the list's id.
        val opens = shadowOf(added.contentIntent).savedIntents.last()
        assertEquals(SharedListActivity::class.java.name to "list-1", opens.component!!.className to opens.getStringExtra("shared_list_id"))

        fun chatMessage(conversation: String) = RemoteMessage(
            mapOf("type" to "conversation_message_received", "conversationId" to conversation, "parentType" to "sharedList", "parentId" to "list-1", "sharedListName" to "Movie night", "senderName" to "Cy", "text" to "Popcorn?"),
        )
        // A message for chat c1 adds a second notification, titled with the list name, with the
        // text prefixed by the sender.
        service.onMessageReceived(chatMessage("c1"))
        val message = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Movie night" }
        assertEquals("Cy: Popcorn?", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // An open chat hears its own messages, and nothing is posted for them.
        openChat(Intent(app, ConversationActivity::class.java).putExtra("conversation_id", "c2").putExtra("parent_type", "sharedList").putExtra("parent_id", "list-1"))
        // With chat c2 open, its own message posts nothing, so the count stays at 2.
        service.onMessageReceived(chatMessage("c2"))
        assertEquals(2, notifications.allNotifications.size)
    }

    /** The main screen on its shared lists tab. */
    private fun sharedListsTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting the selected item switches the bottom navigation to the shared lists tab.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.shared_lists_nav_item
        return main
    }

    @Test
    fun theTabShowsTheUsersSharedListsOrAsksForTheSignIn() {
        val signedOut = sharedListsTab()
        // Signed out, the tab shows a sign-in prompt instead of lists.
        idleUntil { signedOut.findViewById<View>(R.id.selva_lor_sign_in)?.visibility == View.VISIBLE }
        assertNotNull(findText(signedOut.window.decorView, "Sign in to share lists with friends"))

        val kim = signIn("kim@example.com")
        // Firestore answers on the main thread, so the lists are made there.
        val made = MainScope().async {
            ServiceLocator.userRepository.createSharedList("Friday films", kim.uid)
            ServiceLocator.userRepository.createSharedList("Anime nights", kim.uid)
        }
        idleUntil { made.isCompleted }
        val main = sharedListsTab()
        idleUntil { findText(main.window.decorView, "Friday films") != null && findText(main.window.decorView, "Anime nights") != null }
        // Each row shows its movie count and its members; both lists here are empty.
        assertNotNull(findText(main.window.decorView, "0 movies · kim@example.com"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.selva_lor_sign_in).visibility)
    }

    @Test
    fun aListIsSharedByItsNameAndASecondOneNeedsPremium() {
        signIn("jo@example.com")
        // With no shared lists yet, a movie's shared lists dialog offers to make one.
        val dialog = openSharedListsOf(1)
        // With no lists yet, the dialog offers to create one.
        idleUntil { dialog.findViewById<View>(R.id.createList) != null }
        dialog.findViewById<View>(R.id.createList).performClick()
        val create = Robolectric.buildActivity(CreateSharedListActivity::class.java, startedScreen(CreateSharedListActivity::class.java)).setup().get()
        val button = create.findViewById<Button>(R.id.create_shared_list)
        // The create button is waited on until enabled before the name is typed.
        idleUntil { button.isEnabled }
        create.findViewById<EditText>(R.id.shared_list_name).setText("Night owls")
        button.performClick()
        // Creating finishes the screen, and the new list then shows in the tab.
        idleUntil { create.isFinishing }
        val main = sharedListsTab()
        idleUntil { findText(main.window.decorView, "Night owls") != null }

        // A second create screen, built without extras, shows the limit text and keeps create
        // disabled, since one list exists already.
        val again = Robolectric.buildActivity(CreateSharedListActivity::class.java).setup().get()
        val limit = again.findViewById<TextView>(R.id.shared_list_limit)
        idleUntil { limit.text.isNotEmpty() }
        assertEquals("You have a shared list already. Go premium to share up to ten.", limit.text.toString())
        assertFalse(again.findViewById<Button>(R.id.create_shared_list).isEnabled)
    }
}
