/*
 * Sends a new or edited comment through CommentRepository and reports the outcome to the screen.
 * Each call sets loading to true on the calling thread, then launches a coroutine on the main
 * dispatcher that awaits the repository and writes the outcome to one of three single-event
 * streams, normally also clearing loading. The screen should watch loadingLiveData together with
 * the comment, error and unauthorized events. All calls share one SupervisorJob, which onCleared
 * cancels, so calls still running when the ViewModel is cleared are cancelled.
 */
package app.comments2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.livedata.SingleLiveEvent
import app.trakt2.Comment
import app.trakt2.CommentRepository
import app.trakt2.CommentRepository.CommentsResult
import app.trakt2.MediaIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Exposes comment, error, unauthorized and loading state as LiveData; its coroutines run on the
 * main dispatcher.
 */
class WriteCommentViewModel(
    private val userSession: MediaIdentifier?,
    private val commentsRepository: CommentRepository
) : ViewModel(), CoroutineScope {

  /**
   * SupervisorJob keeps one failed launch from cancelling the others; cancelled in onCleared.
   */
  private val scope = SupervisorJob()
  /**
   * Single events, so a comment, error or unauthorized signal is delivered once rather than
   * replayed.
   */
  private val _commentLiveData = SingleLiveEvent<Comment>()
  private val _errorLiveData = SingleLiveEvent<Exception>()
  private val _unauthorizedLiveData = SingleLiveEvent<Unit>()
  /**
   * Plain LiveData rather than a single event, so an observer that attaches late still sees the
   * current loading value at once.
   */
  private val _loadingLiveData = MutableLiveData<Boolean>()
  /**
   * Read-only views of the private streams, so only this class can post to them.
   */
  val commentLiveData: LiveData<Comment> get() = _commentLiveData
  val errorLiveData: LiveData<Exception> get() = _errorLiveData
  val unauthorizedLiveData: LiveData<Unit> get() = _unauthorizedLiveData
  val loadingLiveData: LiveData<Boolean> get() = _loadingLiveData
  /**
   * Main dispatcher lets results be written with setValue directly.
   */
  override val coroutineContext: CoroutineContext get() = scope + Dispatchers.Main

  /**
   * Cancels every call still in flight when the owning screen is finished with this ViewModel.
   */
  override fun onCleared() {
    scope.cancel()
  }

  /**
   * Edits an existing comment; any exception thrown by the repository is caught and posted to
   * errorLiveData instead of escaping the coroutine.
   */
  fun editComment(commentId: Int, commentMarkdown: String, isSpoiler: Boolean) {
    _loadingLiveData.value = true

    // Passing scope adds the same job the coroutineContext already holds, so the coroutine still
    // runs on the main dispatcher under the supervisor.
    launch(scope) {
      try {
        val commentWithMetadata =
          commentsRepository.editComment(commentId, commentMarkdown, isSpoiler)

        // A null result leaves loading untouched and posts nothing.
        if (commentWithMetadata != null) {
          _commentLiveData.value = commentWithMetadata
          _loadingLiveData.value = false
        }
      } catch (e: Exception) {
        // Loading is cleared on failure too, so a failed edit does not leave the loading state on.
        _errorLiveData.value = e
        _loadingLiveData.value = false
      }
    }
  }

  /**
   * Posts a new comment for userSession; unlike editComment, the outcome comes back as a
   * CommentsResult value rather than as a thrown exception.
   */
  fun postComment(
    commentMarkdown: String,
    isSpoiler: Boolean
  ) {
    // Loading stays true until one of the three result branches clears it.
    _loadingLiveData.value = true

    launch(scope) {
      // userSession must be non-null here, or the coroutine throws.
      val result = commentsRepository.postComment(userSession!!, commentMarkdown, isSpoiler)

      // Each branch posts to exactly one event stream and then clears loading.
      when (result) {
        is CommentsResult.SuccessResult -> {
          _commentLiveData.value = result.comment
          _loadingLiveData.value = false
        }
        is CommentsResult.ErrorResult -> {
          _errorLiveData.value = result.error
          _loadingLiveData.value = false
        }
        is CommentsResult.UserNotAuthenticatedWithTrakt -> {
          _unauthorizedLiveData.value = Unit
          _loadingLiveData.value = false
        }
      }
    }
  }

  /**
   * Lets ViewModelProvider build the ViewModel with its two constructor arguments, which a
   * no-argument default factory could not supply.
   */
  class CommentsViewModelFactory(
      private val userSession: MediaIdentifier?,
      private val commentsRepository: CommentRepository
  ) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always builds WriteCommentViewModel, cast to the requested type
     * unchecked.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return WriteCommentViewModel(userSession, commentsRepository) as T
    }
  }
}
