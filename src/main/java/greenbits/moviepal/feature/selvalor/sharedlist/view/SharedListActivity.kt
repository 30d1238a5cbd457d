/*
 * Builds a SharedListViewModel for the list id in the intent and renders its listState: the title,
 * the member names, the movie rows, and which action buttons appear for a member or an admin.
 * Clicks call the view model's join, leave, delete and rename, or open the chat and options
 * screens with ids from the list currently shown. Failed actions come back through actionResult as
 * toasts. A successful null state closes the screen.
 */
package greenbits.moviepal.feature.selvalor.sharedlist.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.conversation.ParentType
import app.di.ServiceLocator
import app.listdetail.SharedListViewModel
import app.ui.ErrorMessages
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.feature.conversations.view.ConversationActivity
import greenbits.moviepal.feature.login.view.LoginActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity

/**
 * One shared list (extra "shared_list_id", from the shared lists tab and the list's notifications):
 * its name, members and movies. A member renames it, leaves it or, as its admin, deletes it; anyone
 * else signed in may join it. Its members chat about it, and its options set whether the list's notifications reach the user.
 */
class SharedListActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener is set, so clicks and observers can use it.
     */
    private lateinit var viewModel: SharedListViewModel

    /** The list as the screen shows it, once loaded. */
    private val shownList get() = viewModel.listState.value?.getOrNull()?.sharedList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_list)
        // The non-null assertion means the screen throws when started without "shared_list_id".
        val sharedListId = intent.getStringExtra("shared_list_id")!!
        viewModel = ViewModelProvider(
            this,
            ServiceLocator.run {
                SharedListViewModel.ViewModelFactory(
                    sharedListId, userRepository, configStore, accountRepository, getTraktClient(), FirebaseAuth.getInstance(), firestoreRepository,
                )
            },
        )[SharedListViewModel::class.java]

        findViewById<View>(R.id.shared_list_join).setOnClickListener {
            // A signed-out user is sent to login, so join() runs only with a Firebase user.
            if (FirebaseAuth.getInstance().currentUser == null) startActivity(Intent(this, LoginActivity::class.java))
            else viewModel.join()
        }
        // These calls report nothing here. Their outcome arrives through listState and
        // actionResult.
        findViewById<View>(R.id.shared_list_leave).setOnClickListener { viewModel.leave() }
        findViewById<View>(R.id.shared_list_delete).setOnClickListener { viewModel.delete() }
        findViewById<View>(R.id.shared_list_rename).setOnClickListener { askForName() }
        findViewById<View>(R.id.shared_list_chat).setOnClickListener {
            // The click does nothing until a list has loaded, because the conversation id comes
            // from the shown list.
            val list = shownList ?: return@setOnClickListener
            startActivity(
                Intent(this, ConversationActivity::class.java)
                    .putExtra("conversation_id", list.conversationId)
                    .putExtra("parent_type", ParentType.SHARED_LIST.value)
                    .putExtra("parent_id", list.id),
            )
        }
        findViewById<View>(R.id.shared_list_options).setOnClickListener {
            val list = shownList ?: return@setOnClickListener
            startActivity(
                Intent(this, SharedListOptionsActivity::class.java)
                    .putExtra("shared_list_id", list.id)
                    .putExtra("conversation_id", list.conversationId),
            )
        }

        // Runs on every emission and sets every view again, so a later state fully replaces the
        // earlier one.
        viewModel.listState.observe(this) { result ->
            result.onSuccess { state ->
                // The list is gone: deleted, or left by its last member.
                if (state == null) return@onSuccess finish()
                findViewById<TextView>(R.id.shared_list_title).text = state.sharedList.name
                findViewById<TextView>(R.id.shared_list_members).text = state.memberNames.joinToString()
                showMovies(state)
                // Join shows only to non-members; leave, rename, chat and options only to members;
                // delete only to the admin. For example, a member who is not the admin sees leave,
                // rename, chat and options, but not join or delete.
                findViewById<View>(R.id.shared_list_join).visibility = if (state.isMember) View.GONE else View.VISIBLE
                for (id in listOf(R.id.shared_list_leave, R.id.shared_list_rename, R.id.shared_list_chat, R.id.shared_list_options)) {
                    findViewById<View>(id).visibility = if (state.isMember) View.VISIBLE else View.GONE
                }
                findViewById<View>(R.id.shared_list_delete).visibility = if (state.isAdmin) View.VISIBLE else View.GONE
            }.onFailure { ErrorMessages.createErrorToast(this, R.string.shared_lists_error, it) }
        }
        // Only failures react here; a success shows nothing from this observer.
        viewModel.actionResult.observe(this) { result ->
            result.onFailure { ErrorMessages.createErrorToast(this, R.string.an_error_occurred, it) }
        }
    }

    /**
     * Rebuilds the movie rows for each state. Clearing them first keeps a repeated emission from
     * duplicating rows. Each row opens MovieActivity with its movie in "movie".
     */
    private fun showMovies(state: SharedListViewModel.State) {
        val movies = findViewById<ViewGroup>(R.id.shared_list_movies)
        movies.removeAllViews()
        for (movie in state.movies) {
            // Inflated without attaching, to take the parent's layout params, then added by hand
            // below.
            val row = layoutInflater.inflate(android.R.layout.simple_list_item_1, movies, false) as TextView
            row.text = movie.title
            row.setOnClickListener { startActivity(Intent(this, MovieActivity::class.java).putExtra("movie", movie)) }
            movies.addView(row)
        }
    }

    /**
     * Pre-fills the current name and passes the trimmed text to rename, so a name of only spaces
     * arrives as an empty string.
     */
    private fun askForName() {
        val input = EditText(this).apply { setText(shownList?.name) }
        AlertDialog.Builder(this)
            .setTitle(R.string.shared_list_rename)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> viewModel.rename(input.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
