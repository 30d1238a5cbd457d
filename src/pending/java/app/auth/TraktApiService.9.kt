package app.auth

import app.genre.GenresSearchMethod
import movies.id.ItemRef
import movies.id.MediaRef
import movies.id.MovieKey
import movies.id.ShowId
import movies.id.TraktId
import javax.inject.Inject
import app.media.PopularMoviesParams
import app.media.PopularShowsParams
import media.SearchRequest
import media.genreQuery
import media.networkQuery
import media.ratingRange
import media.runtimeRange
import media.yearRange
import app.model.ItemsWithPaging
import app.model.Medium
import app.model.TraktUser
import oauth.OAuthToken
import retrofit2.HttpException
import app.lorlavo.support.CrashReporter
import app.trakt2.CommentsFilter
import app.trakt2.MediaIdentifier

/**
 * Wraps the Trakt calls behind open suspend methods that each return Any?, so callers must cast or
 * check the result themselves.
 */
open class TraktApiService @Inject constructor(
    private val api: TraktService,
    private val crashReporter: CrashReporter,
    private val cache: ResultCache
) {

    /**
     * The access token is sent as an "Bearer <accessToken>" Authorization value; a token with an
     * empty accessToken still sends the "Bearer " prefix.
     */
    open suspend fun fetchAuthenticated(token: OAuthToken): Any? = executeLogged {
        api.getUserSettings("Bearer ${token.accessToken}")
    }

    /**
     * The six options and the token pass through to syncItemsCoroutine in the same order they
     * arrive, so swapping two same-typed arguments here would not be caught by the compiler.
     */
    open suspend fun fetchWithOptions(
        s1: String,
        s2: String,
        s3: String,
        s4: String,
        z1: Boolean,
        z2: Boolean,
        token: OAuthToken?
    ): Any? = executeLogged { runBlock { syncItemsCoroutine(s1, s2, s3, s4, z1, z2, token) } }

    /**
     * Goes through executeOrNullOn404 rather than executeLogged, so its failure handling differs
     * from the other fetches.
     */
    open suspend fun fetchDetailsById(key: MovieKey): Any? = executeOrNullOn404 {
        val response = api.getLastEpisode(key.id)
        // A 204 No Content reply maps to null instead of reading the body, so callers see null for
        // "nothing to return" too.
        if (response.code() == 204) null else response.body()
    }

    /**
     * The reply must carry both pagination headers; the !! throws a NullPointerException when
     * either is absent, and toInt throws a NumberFormatException when either is not a whole
     * number.
     */
    open suspend fun fetchPagedMedia(params: PopularShowsParams): Any? = executeLogged {
        val response = api.getWeeklyShows(
            params.page,
            params.yearRange(),
            params.ratingRange(),
            params.runtimeRange(),
            params.genreQuery(),
            params.networkQuery()
        )
        // Checked before the headers and body are read, because a failed reply may carry neither
        // and would otherwise fail with a less useful exception.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        // Example: headers "x-pagination-page-count: 5" and "x-pagination-item-count: 93" give
        // pageCount 5 and itemCount 93.
        val pageCount = response.headers()["x-pagination-page-count"]!!.toInt()
        val itemCount = response.headers()["x-pagination-item-count"]!!.toInt()
        val body = response.body()
        // ALL_OF keeps only the shows that carry every requested genre
        val filtered = if (params.genresSearchMethod == GenresSearchMethod.ALL_OF) {
            // containsAll keeps a show only if its genres include every requested one. Example:
            // requesting drama and crime keeps a show tagged drama, crime and thriller but drops
            // one tagged only drama. An empty genre list keeps every show, and the kept shows are
            // copied into a new list.
            body!!.shows.filterTo(ArrayList()) { it.genres.containsAll(params.genres) }
        } else {
            // Any other search method returns the server's list as it arrived, with no local
            // filtering.
            body!!.shows
        }
        // page echoes the requested page, while pageCount and itemCount come from the server
        // before any ALL_OF filtering. A filtered page can therefore hold fewer items than the
        // page size while itemCount still counts the unfiltered total.
        ItemsWithPaging(filtered, params.page, pageCount, itemCount)
    }

    open suspend fun fetchByTitle(title: String, token: OAuthToken?): Any? = executeLogged {
        // With no token the header argument is null instead of a Bearer value, so the search goes
        // out without the user's credentials.
        api.searchByQuery(title, token?.let { "Bearer ${it.accessToken}" })
    }

    enum class MediaType { MOVIE, SHOW, EPISODE, PERSON, CUSTOM_LIST }

    /**
     * Each of these forwards its arguments unchanged to the matching Impl function and returns
     * that result as is. Because every one is open, a single call can be overridden without
     * touching the others.
     */
    open suspend fun fetchDetails(id: Int, token: OAuthToken): Any? = fetchDetailsImpl(id, token)
    open suspend fun fetchCredits(id: Int, token: OAuthToken): Any? = fetchCreditsImpl(id, token)
    open suspend fun fetchItemSection(key: MovieKey, id: Int, section: String): Any? = fetchItemSectionImpl(key, id, section)
    open suspend fun fetchRecommendations(id: Int, token: OAuthToken): Any? = fetchRecommendationsImpl(id, token)
    open suspend fun searchByQuery(query: String, type: String, token: OAuthToken?): Any? = searchByQueryImpl(query, type, token)
    open suspend fun fetchLatest(id: Int): Any? = fetchLatestImpl(id)
    open suspend fun fetchItemAt(key: MovieKey, index: Int, section: String): Any? = fetchItemAtImpl(key, index, section)
    open suspend fun searchPeople(query: String, type: String, token: OAuthToken?): Any? = searchPeopleImpl(query, type, token)
    open suspend fun fetchListPage(page: Int, sort: String, flag: Boolean, token: OAuthToken?): Any? = fetchListPageImpl(page, sort, flag, token)
    open suspend fun fetchNamedList(id: Int, name: String): Any? = fetchNamedListImpl(id, name)
    open suspend fun fetchItemStatus(key: MovieKey): Any? = fetchItemStatusImpl(key)
    open suspend fun fetchPersonCredits(showId: ShowId, token: OAuthToken?): Any? = fetchPersonCreditsImpl(showId, token)
    open suspend fun updateItemState(item: MediaIdentifier, state: String, flag: Boolean, token: OAuthToken?): Any? = updateItemStateImpl(item, state, flag, token)
    open suspend fun fetchFavorites(ref: ItemRef): Any? = fetchFavoritesImpl(ref)
    open suspend fun fetchByName(name: String, token: OAuthToken?): Any? = fetchByNameImpl(name, token)
    open suspend fun fetchWithFilter(query: String, filter: ItemRef): Any? = fetchWithFilterImpl(query, filter)
    open suspend fun fetchAllByIds(ids: List<Any>, token: OAuthToken?): Any? = fetchAllByIdsImpl(ids, token)
    open suspend fun fetchTokenInfo(token: String): Any? = fetchTokenInfoImpl(token)
    open suspend fun fetchCount(id: Int): Any? = fetchCountImpl(id)
    open suspend fun fetchByKey(key: String): Any? = fetchByKeyImpl(key)
    open suspend fun fetchLists(ids: List<Any>, token: OAuthToken?): Any? = fetchListsImpl(ids, token)
    open suspend fun deleteByKey(key: String): Any? = deleteByKeyImpl(key)
    open suspend fun removeById(id: Int): Any? = removeByIdImpl(id)
    open suspend fun fetchSession(code: String): Any? = fetchSessionImpl(code)
    open suspend fun updateListItems(listId: String, size: Int, items: List<Any>, token: OAuthToken?): Any? = updateListItemsImpl(listId, size, items, token)
    open suspend fun fetchSummary(id: Int): Any? = fetchSummaryImpl(id)
    open suspend fun fetchMediaPage(media: MediaIdentifier, filter: CommentsFilter, page: Int, token: OAuthToken?): Any? = fetchMediaPageImpl(media, filter, page, token)
    open suspend fun fetchRating(id: Int): Any? = fetchRatingImpl(id)
    open suspend fun fetchWatchlist(items: List<Any>, token: OAuthToken?): Any? = fetchWatchlistImpl(items, token)
    open suspend fun fetchAccount(token: OAuthToken?): Any? = fetchAccountImpl(token)
    open suspend fun fetchByMediaRef(ref: MediaRef, token: OAuthToken?): Any? = fetchByMediaRefImpl(ref, token)
    open suspend fun fetchKeywords(slug: String, page: Int): Any? = fetchKeywordsImpl(slug, page)
    open suspend fun fetchProfile(token: OAuthToken?): Any? = fetchProfileImpl(token)
    open suspend fun fetchHistory(items: List<Any>, token: OAuthToken?): Any? = fetchHistoryImpl(items, token)
    open suspend fun fetchTrendingSearch(type: String, query: String, token: OAuthToken?): Any? = fetchTrendingSearchImpl(type, query, token)
    open suspend fun fetchAllLists(token: OAuthToken?): Any? = fetchAllListsImpl(token)
    open suspend fun fetchByIdSet(ids: Set<Any>, type: String): Any? = fetchByIdSetImpl(ids, type)
    open suspend fun fetchPopular(token: OAuthToken?): Any? = fetchPopularImpl(token)
    open suspend fun fetchByRegion(region: String, page: Int, token: OAuthToken?): Any? = fetchByRegionImpl(region, page, token)
    open suspend fun fetchPagedFeed(token: OAuthToken?, page: Int): Any? = fetchPagedFeedImpl(token, page)
    open suspend fun searchCollections(query: String, type: String, token: OAuthToken?): Any? = searchCollectionsImpl(query, type, token)
    open suspend fun fetchTrending(token: OAuthToken?): Any? = fetchTrendingImpl(token)
    open suspend fun fetchReviews(slug: String, token: OAuthToken?): Any? = fetchReviewsImpl(slug, token)
    open suspend fun fetchUpcoming(token: OAuthToken?, page: Int): Any? = fetchUpcomingImpl(token, page)
    open suspend fun fetchVideos(key: MovieKey, language: String): Any? = fetchVideosImpl(key, language)
    open suspend fun fetchNowPlaying(ref: ItemRef, token: OAuthToken?): Any? = fetchNowPlayingImpl(ref, token)
    open suspend fun fetchSimilar(type: String, id: String, token: OAuthToken?): Any? = fetchSimilarImpl(type, id, token)
    open suspend fun setFavorite(key: MovieKey, token: OAuthToken?, flag: Boolean): Any? = setFavoriteImpl(key, token, flag)
    open suspend fun fetchImages(id: Int, token: OAuthToken?): Any? = fetchImagesImpl(id, token)
    open suspend fun fetchTopRated(type: String, token: OAuthToken?): Any? = fetchTopRatedImpl(type, token)
    open suspend fun fetchByCategory(ref: ItemRef, category: String): Any? = fetchByCategoryImpl(ref, category)
    open suspend fun fetchExternalIds(type: String, id: String, token: OAuthToken?): Any? = fetchExternalIdsImpl(type, id, token)
    open suspend fun fetchRange(key: MovieKey, from: Int, to: Int): Any? = fetchRangeImpl(key, from, to)
    open suspend fun fetchConfiguration(token: OAuthToken?): Any? = fetchConfigurationImpl(token)
    open suspend fun fetchGenreList(token: OAuthToken?): Any? = fetchGenreListImpl(token)
    open suspend fun fetchMany(ids: List<Any>, token: OAuthToken?): Any? = fetchManyImpl(ids, token)
    open suspend fun fetchByRequest(request: ShowId): Any? = fetchByRequestImpl(request)
    open suspend fun fetchNotifications(token: OAuthToken?): Any? = fetchNotificationsImpl(token)
    open suspend fun fetchOnAir(ref: ItemRef): Any? = fetchOnAirImpl(ref)
    open suspend fun addItemsToList(listId: String, position: Int, items: List<Any>, token: OAuthToken?): Any? = addItemsToListImpl(listId, position, items, token)
    open suspend fun fetchCertifications(type: String): Any? = fetchCertificationsImpl(type)
    open suspend fun fetchWatchProviders(token: OAuthToken?): Any? = fetchWatchProvidersImpl(token)
    open suspend fun fetchStatus(key: MovieKey): Any? = fetchStatusImpl(key)
    open suspend fun postRating(key: MovieKey, body: Map<String, Any>, token: OAuthToken?): Any? = postRatingImpl(key, body, token)
    open suspend fun fetchCountries(token: OAuthToken?): Any? = fetchCountriesImpl(token)
    open suspend fun fetchState(key: MovieKey): Any? = fetchStateImpl(key)
    open suspend fun fetchConfig(): Any? = fetchConfigImpl()
    open suspend fun fetchSearchResults(request: SearchRequest, token: OAuthToken?): Any? = fetchSearchResultsImpl(request, token)
    open suspend fun fetchByList(items: List<Any>, token: OAuthToken?): Any? = fetchByListImpl(items, token)
    open suspend fun fetchPageOfItems(key: MovieKey, page: Int, size: Int, sort: String): Any? = fetchPageOfItemsImpl(key, page, size, sort)
    open suspend fun fetchEpisodes(key: MovieKey): Any? = fetchEpisodesImpl(key)
    open suspend fun fetchByPath(path: String, token: OAuthToken?): Any? = fetchByPathImpl(path, token)
    open suspend fun fetchLanguages(token: OAuthToken?): Any? = fetchLanguagesImpl(token)
    open suspend fun fetchCast(id: TraktId): Any? = fetchCastImpl(id)
    open suspend fun fetchRelated(slug: String, type: MediaIdentifier.MediaType, page: Int, token: OAuthToken?): Any? = fetchRelatedImpl(slug, type, page, token)
    open suspend fun fetchMultiple(ids: List<Any>, token: OAuthToken?): Any? = fetchMultipleImpl(ids, token)
    open suspend fun fetchSeasons(slug: String, token: OAuthToken?): Any? = fetchSeasonsImpl(slug, token)
    open suspend fun fetchMetadata(key: String): Any? = fetchMetadataImpl(key)
    open suspend fun fetchPageByName(name: String, page: Int): Any? = fetchPageByNameImpl(name, page)
    open suspend fun fetchTags(type: String): Any? = fetchTagsImpl(type)
    open suspend fun fetchBatch(items: List<Any>, token: OAuthToken?): Any? = fetchBatchImpl(items, token)
    open suspend fun fetchCollection(id: String, token: OAuthToken?): Any? = fetchCollectionImpl(id, token)
    open suspend fun fetchLinks(key: String): Any? = fetchLinksImpl(key)
    open suspend fun fetchExtras(key: String): Any? = fetchExtrasImpl(key)
    open suspend fun fetchNetworks(type: String, token: OAuthToken?): Any? = fetchNetworksImpl(type, token)
    open suspend fun fetchSearchSuggestions(query: String): Any? = fetchSearchSuggestionsImpl(query)
    open suspend fun fetchByFilter(user: TraktUser, token: OAuthToken?): Any? = fetchByFilterImpl(user, token)
    open suspend fun fetchSortedItems(medium: Medium, sort: String, token: OAuthToken?): Any? = fetchSortedItemsImpl(medium, sort, token)
    open suspend fun fetchSessionInfo(token: OAuthToken?): Any? = fetchSessionInfoImpl(token)
    open suspend fun fetchAccountDetails(params: PopularMoviesParams): Any? = fetchAccountDetailsImpl(params)
    open suspend fun fetchAllAccounts(token: OAuthToken?): Any? = fetchAllAccountsImpl(token)
    open suspend fun fetchById(id: Int, token: OAuthToken?): Any? = fetchByIdImpl(id, token)
    open suspend fun fetchNumbered(key: MovieKey, number: Int): Any? = fetchNumberedImpl(key, number)
    open suspend fun fetchFiltered(ref: ItemRef, token: OAuthToken?): Any? = fetchFilteredImpl(ref, token)
}
