/*
 * Turns a parsed LinkRequest into a LinkResult and publishes it through linkState. linkCustomList
 * branches on the request type: a profile link fetches the user with the stored access token, a
 * slug link fetches a list by user and list slug, an id link fetches a list by id, and an invalid
 * link maps straight to LinkResult.InvalidLink with no call. Each repository result is folded into
 * a success case or LinkResult.Error carrying the failure.
 */
package app.listlink

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.di.ServiceLocator
import app.deeplink2.LinkRequest
import app.deeplink2.LinkResult
import app.trakt.TraktAuthRepository
import app.trakt.TraktSyncRepository
import app.trakt.UserService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Resolves a custom list link into a list, a user or an error
 */
class CustomListLinkViewModel(
    private val traktUsersRepository: UserService,
    private val traktStoreRepository: TraktAuthRepository,
    private val customListsRepository: TraktSyncRepository,
) : ViewModel() {

    /**
     * Live data for observing the link state
     */
    private val linkStateLiveData = MutableLiveData<LinkResult>()
    val linkState: LiveData<LinkResult> get() = linkStateLiveData

    /**
     * Resolves the given link and publishes the result
     * @param link the custom list link
     */
    fun linkCustomList(link: LinkRequest): Job = viewModelScope.launch {
        val result = when (link) {
            is LinkRequest.Profile -> {
                fetchAllLists(link.userSlug)
            }

            is LinkRequest.CustomListBySlug -> {
                fetchUserList(link.userSlug, link.listSlug)
            }

            is LinkRequest.CustomListById -> {
                fetchListById(link.listId)
            }

            is LinkRequest.InvalidLink -> LinkResult.InvalidLink
        }

        // setValue needs the main thread, which holds because viewModelScope dispatches on
        // Dispatchers.Main; each call publishes one value, and overlapping calls publish in the
        // order they finish, so the last to finish wins.
        linkStateLiveData.setValue(result)
    }

    private suspend fun fetchListById(id: Int): LinkResult {
        return customListsRepository.fetchItemById(id)
            .fold(
                onSuccess = { LinkResult.CustomList(it) },
                onFailure = { LinkResult.Error(it) }
            )
    }

    /**
     * The user's list of that slug; null when the user has none.
     */
    private suspend fun fetchUserList(
        userSlug: String,
        listSlug: String
    ): LinkResult {
        // Only the first element of the returned list is used; any further matches are ignored.
        return customListsRepository.fetchRatings(userSlug, listSlug)
            .fold(
                onSuccess = { LinkResult.CustomList(it.firstOrNull()) },
                onFailure = { LinkResult.Error(it) }
            )
    }

    private suspend fun fetchAllLists(username: String): LinkResult {
        // The token is read first because getUser takes it as an argument; anything thrown here
        // escapes the fold below.
        val accessToken = traktStoreRepository.getAccessToken()
        return traktUsersRepository.getUser(username, accessToken)
            .fold(
                onSuccess = { LinkResult.User(it) },
                onFailure = { LinkResult.Error(it) })
    }

    class Factory : ViewModelProvider.Factory {

        /**
         * modelClass is ignored and the cast is unchecked, so this factory always returns a
         * CustomListLinkViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            val serviceLocator = ServiceLocator

            return CustomListLinkViewModel(
                traktUsersRepository = serviceLocator.eventDispatcher,
                traktStoreRepository = serviceLocator.remoteRepository,
                customListsRepository = serviceLocator.syncRepository,
            ) as T
        }
    }
}
