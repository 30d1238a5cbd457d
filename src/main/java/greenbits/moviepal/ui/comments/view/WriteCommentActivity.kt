/*
 * Lets the user write a new comment or edit one of their own. One of the two createIntent methods
 * stores either the comment or its subject as an extra. onCreate reads both extras, fills the form
 * when editing, and wires the view model's LiveData to the progress bar, error toasts and the
 * Trakt sign-in. A click on post sends either an edit or a new post. The comment the view model
 * emits ends the activity.
 */
package greenbits.moviepal.ui.comments.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.comment.CommentFormatter
import app.comments2.WriteCommentViewModel
import app.di.ServiceLocator
import app.trakt2.Comment
import app.trakt2.MediaIdentifier
import app.ui.ErrorMessages
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity

/**
 * Writes a new comment on a movie, show, season, episode or list, or edits one of the user's
 * comments, through WriteCommentViewModel. A new comment tells the subject's comments list to show
 * the newest first; an edited one goes back to the list as this activity's result.
 */
class WriteCommentActivity : AppCompatActivity() {
    companion object {
        /**
         * Starts the activity in edit mode; the form opens with this comment's text and spoiler
         * flag.
         */
        fun createIntent(context: Context, comment: Comment): Intent =
            Intent(context, WriteCommentActivity::class.java).putExtra("comment", comment)

        /**
         * Starts the activity for a new comment on this subject.
         */
        fun createIntent(context: Context, subject: MediaIdentifier): Intent =
            Intent(context, WriteCommentActivity::class.java).putExtra("subject", subject)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_comment)
        // Each createIntent puts only one of the two extras, so one of these is null.
        val editing = intent.getSerializableExtra("comment") as Comment?
        val subject = intent.getSerializableExtra("subject") as MediaIdentifier?
        val text = findViewById<EditText>(R.id.comment_text)
        val spoiler = findViewById<CheckBox>(R.id.comment_spoiler)
        editing?.let {
            text.setText(it.commentMarkdown)
            spoiler.isChecked = it.isSpoiler
        }
        // The factory gets the subject, which is null when editing.
        val viewModel = ViewModelProvider(
            this, WriteCommentViewModel.CommentsViewModelFactory(subject, ServiceLocator.messageService)
        )[WriteCommentViewModel::class.java]
        // Shows the progress bar while the view model reports loading.
        viewModel.loadingLiveData.observe(this) { loading ->
            findViewById<View>(R.id.comment_progress).visibility = if (loading) View.VISIBLE else View.GONE
        }
        viewModel.errorLiveData.observe(this) { ErrorMessages.createErrorToast(this, R.string.error_posting_comment, it) }
        // When the view model reports unauthorized, the Trakt sign-in screen opens and this
        // activity stays underneath.
        viewModel.unauthorizedLiveData.observe(this) { startActivity(Intent(this, IntegrateTraktOAuthActivity::class.java)) }
        viewModel.commentLiveData.observe(this) { comment ->
            if (subject != null) {
                // Only a new comment has a subject, so only a post broadcasts. The action string
                // comes from CommentFormatter.format2 for that subject.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(CommentFormatter.format2(subject)))
            }
            // Both a post and an edit return the resulting comment before finishing.
            setResult(Activity.RESULT_OK, Intent().putExtra("comment", comment))
            finish()
        }
        findViewById<View>(R.id.comment_post).setOnClickListener {
            // The editing extra, not the subject, decides between edit and post.
            if (editing != null) viewModel.editComment(editing.id, text.text.toString(), spoiler.isChecked)
            else viewModel.postComment(text.text.toString(), spoiler.isChecked)
        }
    }
}
