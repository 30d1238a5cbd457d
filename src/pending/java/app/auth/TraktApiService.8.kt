package app.auth

import app.account.AuthToken
import app.api.CreateListBody
import app.api.DiscoverFilter
import app.api.genresParam
import app.api.ratingsParam
import app.api.typesParam
import app.api.yearsParam
import app.genre.GenresSearchMethod as GenreMatch
import app.model.CustomList
import app.model.MediaItem
import app.model.PagedResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import retrofit2.HttpException

class TraktApiService(private val traktClient: TraktClient) {

	enum class MediaType {
		MOVIE,
		SHOW,
		EPISODE,
		PERSON,
		CUSTOM_LIST
	}

	suspend fun getUserLists(userId: String, token: AuthToken?) = apiCall {
		traktClient.getUserLists(userId, token?.let { "Bearer " + it.accessToken }).map { it.list }
	}

	suspend fun getListDetails(id: String) = apiCallOrNull {
		traktClient.getListDetails(id)
	}

	suspend fun searchLists(query: String, page: Int) = apiCall {
		val response = traktClient.searchLists(query, page)
		// Failed responses throw before the headers or body are read.
		if (!response.isSuccessful) {
			throw HttpException(response)
		}
		// Both pagination headers must be present and numeric, or this line throws.
		val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
		val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
		PagedResult(response.body()!!.results, page, pageCount, itemCount)
	}

	suspend fun addItemsToWatchlist(items: List<MediaItem>, token: AuthToken) = apiCall {
		withRetry {
			traktClient.addToWatchlist(items, "Bearer " + token.accessToken)
		}
	}

	suspend fun getUserCollaborations(userId: String, token: AuthToken?) = apiCall {
		traktClient.getUserCollaborations(userId, token?.let { "Bearer " + it.accessToken }).map { it.list }
	}

	suspend fun getMovieLists(id: String) = apiCall {
		traktClient.getMovieLists(id).items
	}

	suspend fun getShowLists(id: String) = apiCall {
		traktClient.getShowLists(id).items
	}

	suspend fun createList(name: String) = apiCall {
		traktClient.createList(CreateListBody(name))
	}

	suspend fun getLikedLists(userId: String, token: AuthToken) = apiCall {
		traktClient.getLikedLists(userId, "Bearer " + token.accessToken).map { it.list }
	}

	suspend fun getEpisodeLists(id: String) = apiCall {
		traktClient.getEpisodeLists(id).items
	}

	suspend fun getAllListItems(list: CustomList, token: AuthToken?) = apiCall {
		val (items, pageCount) = fetchListItemsPage(list.id, 1, token)
		// With one page, or a count of zero, page 1 items are returned as they are, without
		// removing duplicates.
		if (pageCount <= 1) {
			return@apiCall items
		}
		// The set drops items repeated across pages and keeps first-seen order; awaitAll returns
		// results in page order, so the merged list follows page 1, then 2, and so on.
		val allItems = LinkedHashSet(items)
		// Remaining pages are loaded concurrently and merged without duplicates
		coroutineScope {
			(2..pageCount).map { page ->
				async { fetchListItemsPage(list.id, page, token).first }
			}.awaitAll().forEach { allItems.addAll(it) }
		}
		allItems.toList()
	}

	suspend fun addToList(item: MediaItem, listId: String, token: AuthToken) {
		apiCall {
			withRetry {
				traktClient.addToList(listId, item, "Bearer " + token.accessToken)
			}
		}
	}

	suspend fun getMyLists(token: AuthToken) = apiCall {
		traktClient.getMyLists("Bearer " + token.accessToken).items
	}

	suspend fun discover(filter: DiscoverFilter) = apiCall {
		val response = traktClient.discover(
			filter.page,
			filter.typesParam(),
			filter.genresParam(),
			filter.yearsParam(),
			filter.ratingsParam()
		)
		if (!response.isSuccessful) {
			throw HttpException(response)
		}
		val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
		val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
		// With ALL_OF every requested genre must be present on the item
		val items = if (filter.genreMatch == GenreMatch.ALL_OF) {
			// This filter runs after the server has paged the results, so a page can hold fewer
			// items than its size, and pageCount and itemCount still count the unfiltered results.
			response.body()!!.results.filter { it.genres.containsAll(filter.genres) }
		} else {
			response.body()!!.results
		}
		PagedResult(items, filter.page, pageCount, itemCount)
	}

}
