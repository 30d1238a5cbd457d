/*
 * Backs a screen of comments on one media item. Fetched pages fill a page-keyed map of placeholder
 * rows, and combineLists flattens them in page order. It merges each row with a separately fetched
 * map of comments keyed by id: a row is marked liked when its id is in that map, and whichever
 * copy has the later update time is shown. The auth observer registered in init refetches or
 * clears that map, and onCleared unregisters it. getComments loads pages in order, then fills in
 * authors one by one, while hideComment and unhideComment change the id map first and undo it on
 * failure.
 */
package app.comments2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.livedata.SingleLiveEvent
import app.model.ItemsWithPaging
import app.lorlavo.support.Result
import app.trakt.TraktAuthRepository
import app.trakt.UserService
import app.trakt2.Comment
import app.trakt2.CommentRepository
import app.trakt2.CommentsFilter
import app.trakt2.MediaIdentifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.TreeMap

/**
 * Must be created on the main thread, since init sets LiveData values directly and calls
 * observeForever.
 */
internal class CommentsViewModel(
        private val subject: MediaIdentifier,
        private val commentsRepository: CommentRepository,
        private val traktUsersRepository: UserService,
        private val traktStoreRepository: TraktAuthRepository,
) : ViewModel() {
    private val _commentsLiveData = MutableLiveData<List<CommentWithMetadata>>()
    val commentsLiveData: LiveData<List<CommentWithMetadata>> get() = _commentsLiveData
    private val _errorEvent = SingleLiveEvent<Exception>()
    val errorEvent: LiveData<Exception> get() = _errorEvent
    private val _loadingLiveData = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> get() = _loadingLiveData
    /**
     * Holds a comment count rather than a page count (see getTotalCommentCount); clearPages sets
     * it back to null.
     */
    private val _pageCountLiveData = MutableLiveData<Int?>()
    val pageCountLiveData: LiveData<Int?> get() = _pageCountLiveData
    private val _postedEvent = SingleLiveEvent<kotlin.Result<Unit>>()
    val postedEvent: LiveData<kotlin.Result<Unit>> get() = _postedEvent
    private val _stateMessage = MutableLiveData<String?>()
    val stateMessage: LiveData<String?> get() = _stateMessage
    private val _removedEvent = SingleLiveEvent<Unit>()
    val removedEvent: LiveData<Unit> get() = _removedEvent
    private val _incrementedEvent = SingleLiveEvent<Unit>()
    val incrementedEvent: LiveData<Unit> get() = _incrementedEvent
    /**
     * Carries the error when hideComment's server call fails, after its local change has been
     * undone; success goes to _removedEvent instead.
     */
    private val _decrementedEvent = SingleLiveEvent<Exception>()
    val decrementedEvent: LiveData<Exception> get() = _decrementedEvent
    /**
     * Carries the error when unhideComment's server call fails, after the liked copy has been put
     * back; success goes to _incrementedEvent.
     */
    private val _hiddenEvent = SingleLiveEvent<Exception>()
    val hiddenEvent: LiveData<Exception> get() = _hiddenEvent
    /**
     * Page number to rows, where a row with a null comment is a placeholder for a page not fetched
     * yet. TreeMap's ascending key order is the display order when combineLists flattens the
     * values.
     */
    private val commentsByPage: TreeMap<Int, List<CommentWithMetadata>> = TreeMap()
    /**
     * Comments from fetchCommentsMap keyed by id, where an entry marks that row as liked. Null
     * until the first fetch, and empty after sign-out.
     */
    private var commentsById: Map<Int, Comment>? = null
    /**
     * The most recently fetched page; null means nothing is loaded, and its page number picks the
     * next page to request.
     */
    private var latestPage: ItemsWithPaging<Comment>? = null
    var currentPage: Int = 0
        private set
    /**
     * Set while a page request is in flight, so repeated getComments calls do not fetch the same
     * page twice.
     */
    private var loading: Boolean = false
    private var initialized: Boolean = false
    /**
     * Read only when a page is requested, so a change affects the next request; pages already
     * loaded stay until clearPages.
     */
    var filter: CommentsFilter = CommentsFilter.LIKES
    /** The comments loaded so far; the pages not loaded yet stand as empty slots. */
    val totalItemCount: Int get() = commentsByPage.values.sumOf { page -> page.count { it.comment != null } }
    private val storeObserver = Observer(this::onStoreChanged)

    init {
        _commentsLiveData.value = emptyList()
        _loadingLiveData.value = false
        // observeForever ties the observer to no lifecycle, so it has to be removed in onCleared.
        traktStoreRepository.getAuthLiveData().observeForever(storeObserver)
    }

    // region Comments map management

    private fun getCommentsMap(): Job = viewModelScope.launch {
        try {
            // The whole map is replaced, then rows are merged again so liked flags and newer
            // copies show.
            commentsById = commentsRepository.fetchCommentsMap()
            _commentsLiveData.value = combineLists()
        } catch (exception: Exception) {
            _errorEvent.value = exception
        }
    }

    private fun onStoreChanged(state: TraktAuthRepository.AuthState) {
        if (state is TraktAuthRepository.AuthState.Integrated) {
            _stateMessage.value = state.slug
            getCommentsMap()
        } else {
            // With an empty map, combineLists marks every row not liked and shows the page copies.
            commentsById = emptyMap()
            _commentsLiveData.value = combineLists()
        }
    }

    private fun setupPages(startingPage: ItemsWithPaging<Comment>) {
        // Only one page exists, so its slot list is sized by totalResults.
        if (startingPage.page == startingPage.totalPages) {
            commentsByPage[startingPage.page] = (0 until startingPage.totalResults).map {
                CommentWithMetadata(null, null, null)
            }
        } else {
            // The first page's size is taken as the page size. Example: 25 results, 10 items and 3
            // pages give pages 1 and 2 ten slots each and page 3 25 - 10 * 2 = 5 slots.
            val maxCommentsPerPage = startingPage.items.size
            val numPages = startingPage.totalPages
            for (x in 1 until numPages) {
                commentsByPage[x] = (0 until maxCommentsPerPage).map {
                    CommentWithMetadata(null, null, null)
                }
            }
            val numLastPageComments =
                    startingPage.totalResults - maxCommentsPerPage * (startingPage.totalPages - 1)
            commentsByPage[numPages] = (0 until numLastPageComments).map {
                CommentWithMetadata(null, null, null)
            }
        }
    }

    private fun combineLists(): List<CommentWithMetadata> {
        val flat = commentsByPage.values.flatten()
        val list = ArrayList<CommentWithMetadata>()

        flat.forEach {
            // Placeholder rows have no id, so they find nothing here and stay empty and not liked.
            val second = commentsById?.get(it.comment?.id)
            // Reversed date order puts the later updatedAt first. On equal dates the stable sort
            // keeps the map's copy first, which is how a copy bumped by incrementComment wins over
            // the page copy it was made from.
            val first = arrayOf(second, it.comment)
                    .asSequence()
                    .filterNotNull()
                    .sortedWith(CommentDateComparator().reversed())
                    .firstOrNull()

            val isLiked = second != null

            // Unchanged rows are reused as they are; only differing rows get a new copy.
            if (it.comment == first && it.isLikedByCurrentUser == isLiked) {
                list.add(it)
            } else {
                list.add(it.copy(
                        comment = first,
                        isLikedByCurrentUser = isLiked
                ))
            }
        }

        return list
    }

    // endregion

    // region Get comments, commend count and users

    fun getComments() {
        // Does nothing while a request is running or once the last page has been fetched.
        if (!loading && (latestPage == null || latestPage!!.page != latestPage!!.totalPages)) {
            loading = true

            //Show initial loading only
            if (latestPage == null) {
                _loadingLiveData.value = true
            }

            viewModelScope.launch {
                try {
                    // Pages are requested in order: with none loaded it asks for page 1, and after
                    // page 2 it asks for page 3.
                    val numberOfPages = latestPage?.page ?: 0
                    latestPage = commentsRepository.fetchMatchingComments(
                            subject,
                            filter,
                            numberOfPages + 1
                    )

                    // Cleared before user details load, so the next page can be requested while
                    // getUsers is still running.
                    loading = false

                    var comments = latestPage!!.items
                    if (latestPage!!.page == 1) {
                        _loadingLiveData.value = false
                        // Placeholders for every page are made once, from page 1, before its own
                        // slots are overwritten below.
                        setupPages(latestPage!!)
                    }

                    // Replaces that page's placeholder slots with the fetched comments; user stays
                    // null until getUsers fills it.
                    commentsByPage[latestPage!!.page] =
                            comments.map { CommentWithMetadata(it, null, null) }

                    _commentsLiveData.value = combineLists()

                    getTotalCommentCount()
                    getUsers(comments)
                } catch (exception: Exception) {
                    // commentsByPage is kept, so the next successful load republishes every row.
                    // If the fetch itself threw, latestPage is unchanged and the next call asks
                    // for the same page again.
                    _commentsLiveData.value = emptyList()
                    _errorEvent.value = exception

                    loading = false
                    // The spinner is cleared here when the very first request fails, while
                    // latestPage is still null, or when page 1 had already arrived.
                    if (latestPage == null || latestPage!!.page == 1) {
                        _loadingLiveData.value = false
                    }
                }
            }
        }
    }

    /**
     * Updates the total comment count.
     */
    private fun getTotalCommentCount() {
        val pages = latestPage ?: return

        // On the last page, or with no pages, the count is the size of the published list,
        // placeholder rows included; otherwise it is the server's totalResults.
        val pageCount = if (pages.page == pages.totalPages || pages.totalPages == 0) {
            _commentsLiveData.value!!.size
        } else {
            pages.totalResults
        }

        _pageCountLiveData.value = pageCount
    }

    /**
     * Loads the user details of each comment's author.
     */
    private suspend fun getUsers(comments: List<Comment>) {
        // Read once and passed as the access token for every user lookup.
        val userSlug = traktStoreRepository.getAccessToken()

        // A failed lookup skips only that comment. Each user found is written into its row and
        // published at once, so authors appear one by one.
        comments.forEach { comment ->
            val user = traktUsersRepository
                    .getUser(
                            username = comment.userSlug,
                            accessToken = userSlug
                    )
                    .getOrNull()
                    ?: return@forEach

            // Looked up again for each user, since rows may have been removed or cleared while the
            // lookup was suspended; if the row is gone, the user is dropped.
            val commentPosition = findCommentPosition(comment.id)
            if (commentPosition.first != -1) {
                // Pages are held as read-only lists, so a mutable copy is edited and put back.
                val commentsList = commentsByPage.getValue(commentPosition.first).toMutableList()
                commentsList[commentPosition.second] =
                        commentsList[commentPosition.second].copy(user = user)
                commentsByPage[commentPosition.first] = commentsList

                _commentsLiveData.value = combineLists()
            }
        }
    }

    private fun findCommentPosition(commentId: Int): Pair<Int, Int> {
        // Pages are searched in ascending order, and the first page holding the id wins; returns
        // (-1, -1) when no row has that id.
        val foundPage = commentsByPage.entries.firstOrNull { entry ->
            entry.value.any { it.comment?.id == commentId } == true
        }

        if (foundPage != null) {
            val foundIndex = foundPage.value
                    .indexOfFirst { metadata -> metadata.comment?.id == commentId }

            if (foundIndex != -1) {
                return foundPage.key to foundIndex
            }
        }

        return -1 to -1
    }

    // endregion

    /**
     * Find and return a comment for the given comment ID linked with the given page position.
     */
    private fun getPageComment(commentId: Int): Comment? {
        val position = findCommentPosition(commentId)
        if (position.first != -1) {
            return commentsByPage[position.first]?.get(position.second)?.comment
        }

        return null
    }

    // region Toggle like

    fun hideComment(commentId: Int): Job = viewModelScope.launch {
        // The bumped copy shows before the server call. The comment must be in a loaded page,
        // because incrementComment dereferences the lookup with !!.
        incrementComment(commentId)

        try {
            commentsRepository.refreshComments(commentId)
            _removedEvent.value = Unit

            // On success the map is fetched again, so the server's copy replaces the local one.
            getCommentsMap()
        } catch (exception: Exception) {
            // Undoes the local copy by removing the id, which also clears the liked flag.
            removeCommentById(commentId)
            _decrementedEvent.value = exception
        }
    }

    fun unhideComment(commentId: Int): Job = viewModelScope.launch {
        // The liked copy is removed before the server call.
        decrementComment(commentId)

        try {
            commentsRepository.updateComments(commentId)
            _incrementedEvent.value = Unit

            getCommentsMap()
        } catch (exception: Exception) {
            // Puts a liked copy back, rebuilt from the page copy with one more like rather than
            // from the removed entry.
            incrementComment(commentId)
            _hiddenEvent.value = exception
        }
    }

    /**
     * Increments the number of likes for the local comment.
     */
    private fun incrementComment(commentId: Int) {
        val comment = getPageComment(commentId)!!
        val copy = comment.copy(numLikes = comment.numLikes + 1)

        // A new HashMap is built, so the previous map object is not mutated. Example: a page copy
        // with 4 likes is stored with 5 under its id, and combineLists then shows 5 and liked.
        val allLikedComments = commentsById?.let { HashMap(it) } ?: HashMap()
        allLikedComments[copy.id] = copy
        commentsById = allLikedComments

        _commentsLiveData.value = combineLists()
    }

    /**
     * Drops the locally liked copy of the comment.
     */
    private fun decrementComment(commentId: Int) {
        removeCommentById(commentId)
    }

    private fun removeCommentById(commentId: Int) {
        // Builds a new map without the id; a null map stays null.
        commentsById = commentsById?.filter { (id, _) -> id != commentId }
        _commentsLiveData.value = combineLists()
    }

    // endregion

    // region delete comment

    fun deleteComment(commentId: Int): Job = viewModelScope.launch {
        // Only the matching loaded row is removed, shrinking its page by one. Success is reported
        // even when no row matched, and a Loading result does nothing.
        when (val location = commentsRepository.fetchComments(commentId)) {
            is Result.Success -> {
                val commentLocation = findCommentPosition(commentId)
                if (commentLocation.first != -1) {
                    val comments = commentsByPage.getValue(commentLocation.first).toMutableList()
                    comments.removeAt(commentLocation.second)
                    commentsByPage[commentLocation.first] = comments

                    _commentsLiveData.value = combineLists()
                    getTotalCommentCount()
                }

                _postedEvent.value = kotlin.Result.success(Unit)
            }
            is Result.Error -> {
                _postedEvent.value = kotlin.Result.failure(location.error)
            }
            is Result.Loading -> {
            }
        }
    }

    // endregion

    fun ensureStarted() {
        // Only the first call starts loading; getComments returns at once because the request runs
        // in a coroutine.
        if (initialized) return

        getComments()

        initialized = true
    }

    fun clearPages() {
        // Forgets all pages and paging state so the next getComments starts again at page 1;
        // commentsById is kept.
        commentsByPage.clear()
        _commentsLiveData.value = combineLists()

        currentPage = 0
        loading = false
        latestPage = null

        _loadingLiveData.value = false
        _pageCountLiveData.value = null
    }

    fun updateCommentLocally(comment: Comment) {
        val position = findCommentPosition(comment.id)
        if (position.first != -1) {
            // Takes the row from the published list, so its merged liked flag and user come along,
            // then swaps in the given comment.
            val metadata = _commentsLiveData.value?.firstOrNull {
                it.comment?.id == comment.id
            }?.copy(comment = comment)

            if (metadata != null) {
                val comments = commentsByPage.getValue(position.first).toMutableList()
                comments[position.second] = metadata
                commentsByPage[position.first] = comments

                // Merging again means a map copy with a later updatedAt still shows over the given
                // comment.
                _commentsLiveData.value = combineLists()
            }
        }
    }

    override fun onCleared() {
        traktStoreRepository.getAuthLiveData().removeObserver(storeObserver)
    }

    private class CommentDateComparator : Comparator<Comment?> {
        /**
         * compareValues orders a null updatedAt before any date, so after reversal a dated copy is
         * picked over an undated one.
         */
        override fun compare(
                o1: Comment?,
                o2: Comment?,
        ): Int = compareValues(o1?.updatedAt, o2?.updatedAt)
    }

    class Factory(
            private val subject: MediaIdentifier,
            private val commentsRepository: CommentRepository,
            private val traktUsersRepository: UserService,
            private val traktStoreRepository: TraktAuthRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored: a CommentsViewModel is always built and cast to T unchecked.
            return CommentsViewModel(
                    subject,
                    commentsRepository,
                    traktUsersRepository,
                    traktStoreRepository
            ) as T
        }
    }
}
