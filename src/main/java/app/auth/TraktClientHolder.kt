/*
 * Builds the Trakt API service used for these calls. On first use of the object, a Jackson module
 * pairs request classes with body serializers and response classes with parsers, is registered on
 * one shared ObjectMapper, and that mapper becomes Retrofit's converter. The OkHttp client carries
 * a TokenAuthenticator whose service, token loader, token saver and refresh-failure handler are
 * filled in only after Retrofit creates the service, because the authenticator must exist before
 * the client it is attached to. The handler set for failed refreshes calls logout and then opens
 * the Trakt OAuth screen.
 */
package app.auth

import android.content.Intent
import app.di.ServiceLocator
import app.media.AddedMoviesCount as AddedMovies
import app.media.AnticipatedMovies
import app.media.AnticipatedShows
import app.media.CalendarMovies
import app.media.CalendarShows
import app.media.CheckInRequest
import app.trakt2.Comment
import app.media.CreateCustomListRequest
import app.media.CustomListItems
import app.media.EpisodeRatings
import app.media.EpisodeSearchResults
import app.media.EpisodeWatchlist
import app.media.EditCommentRequest
import app.media.Follower
import app.media.FollowStatus
import app.media.Friend
import app.media.MovieHistory
import app.media.MovieHistoryIds
import app.media.MovieRatings
import app.media.MovieSearchResults
import app.media.MovieWatchlist
import app.media.PersonMovies
import app.media.PersonShows
import app.media.PopularMovies
import app.media.PopularShows
import app.media.PostCommentRequest
import app.media.RefreshRequest
import app.media.SeasonEpisodesTranslations
import app.media.SeenEpisodeStatus
import app.media.SeenMovieStatus
import app.media.ShowHistory
import app.media.ShowRatings
import app.media.ShowSearchResults
import app.media.ShowWatchlist
import app.media.TextSearchResults
import app.media.TraktRating
import app.media.TraktShowHistory
import app.media.TrendingLists
import app.media.UserComments
import app.media.UserMovieRatings
import app.media.WatchlistEntry
import app.media.WatchlistRequest
import app.media.ItemListRequest
import app.media.ItemsRequest
import app.media.WatchedHistory
import app.media.AuthCodeRequest
import app.media.MaxNumber
import app.media.MovieItemList
import app.media.MovieList as MovieList2
import app.media.ImdbHistory
import app.media.ImdbIds
import app.media.CountResponse as SyncStats
import app.media.CommentResult as CommentList
import app.media.CustomLists as ListCollection
import app.media.ShowList as ShowList2
import app.model.CustomList as CustomListModel
import app.model.Episode
import app.model.Season
import app.model.Show
import app.model.TitleDetails
import app.model.TraktUser
import app.model.TraktUserStats
import app.model.Translation
import app.model.UserSlug
import app.model.Person
import app.model.People
import app.model.ShowWatchedProgress
import app.trakt.adapters.AddedMoviesCountParser
import app.trakt.adapters.CastMovieListDeserializer
import app.trakt.adapters.CastShowListDeserializer
import app.trakt.adapters.CommentActivityParser
import app.trakt.adapters.CommentParser
import app.trakt.adapters.CommentParser2
import app.trakt.adapters.CalendarEpisodesParser
import app.trakt.adapters.CalendarMoviesParser
import app.trakt.adapters.CreditsDeserializer
import app.trakt.adapters.EpisodeDeserializer
import app.trakt.adapters.EpisodeListParser
import app.trakt.adapters.EpisodeParser
import app.trakt.adapters.EpisodeRatingListParser
import app.trakt.adapters.EpisodeTranslationsDeserializer
import app.trakt.adapters.FollowStatusParser
import app.trakt.adapters.ListListParser
import app.trakt.adapters.ListsParser
import app.trakt.adapters.MaxNumberDeserializer
import app.trakt.adapters.MixedHistoryParser
import app.trakt.adapters.MovieIdSetParser
import app.trakt.adapters.MovieItemListDeserializer
import app.trakt.adapters.MovieItemListParser
import app.trakt.adapters.MovieListDeserializer
import app.trakt.adapters.MovieListParser
import app.trakt.adapters.MovieListParser2
import app.trakt.adapters.MovieParser
import app.trakt.adapters.MovieRatingListParser
import app.trakt.adapters.MovieRatingsParser
import app.trakt.adapters.MovieScoreListParser
import app.trakt.adapters.OAuthTokenParser
import app.trakt.adapters.PersonDeserializer
import app.trakt.adapters.PersonalListParser
import app.trakt.adapters.RatedItemsParser
import app.trakt.adapters.RatingDeserializer
import app.trakt.adapters.SeenStateDeserializer
import app.trakt.adapters.ShowDeserializer
import app.trakt.adapters.ShowEpisodeScoreListParser
import app.trakt.adapters.ShowItemListDeserializer
import app.trakt.adapters.ShowListDeserializer
import app.trakt.adapters.ShowListParser
import app.trakt.adapters.ShowListParser2
import app.trakt.adapters.ShowProgressDeserializer
import app.trakt.adapters.ShowScoreListDeserializer
import app.trakt.adapters.StatsParser
import app.trakt.adapters.SyncStatsParser
import app.trakt.adapters.TitleInfoParser
import app.trakt.adapters.UserParser
import app.trakt.adapters.UserParser2
import app.trakt.adapters.UserSlugParser
import app.trakt.adapters.UserWrapperParser
import app.trakt.adapters.WatchHistoryDeserializer
import app.trakt.adapters.WatchedMovieListParser
import app.trakt.adapters.WatchedStateDeserializer
import app.comments.SpoilerFormatter
import data.mapper.ShowMapper
import oauth.OAuthToken as TraktAccessToken
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import movies.id.TraktId
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import trakt.serializers.AuthCodeRequestSerializer
import trakt.serializers.CommentBodySerializer
import trakt.serializers.CommentItemSerializer
import trakt.serializers.ErrorBodySerializer
import trakt.serializers.ImdbHistorySerializer
import trakt.serializers.ImdbIdsSerializer
import trakt.serializers.ListRequestSerializer
import trakt.serializers.RatedItemsSerializer
import trakt.serializers.RatingBodySerializer
import trakt.serializers.RatingItemSerializer
import trakt.serializers.RefreshTokenRequestSerializer
import trakt.serializers.ShowSeasonsSerializer
import trakt.serializers.SyncItemListSerializer
import trakt.serializers.SyncItemsSerializer
import trakt.serializers.TraktIdSerializer
import trakt.serializers.WatchedHistorySerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import retrofit2.converter.jackson.JacksonConverterFactory

object TraktClientHolder {
    /**
     * Returns the object itself, so callers that expect an instance accessor get the same shared
     * holder.
     */
    val instance: TraktClientHolder get() = this

    /**
     * Declared before service on purpose: object properties initialize in declaration order, so
     * moving this below service would leave it unset while run registers the module and builds the
     * converter.
     */
    private val serializer: ObjectMapper = ObjectMapper()

    /**
     * Built eagerly the first time the object is touched, not lazily; ServiceLocator's
     * dispatchQueue, dispatcher and remoteRepository are read during this block, so they must
     * already be set up by then.
     */
    val service: TraktApiService = run {
        // The addSerializer calls pair request classes with serializers used when writing bodies. The
        // addDeserializer calls pair response classes with parsers used when reading replies.
        val builder = SimpleModule().apply {
            addSerializer(AuthCodeRequest::class.java, AuthCodeRequestSerializer())
            addSerializer(RefreshRequest::class.java, RefreshTokenRequestSerializer())
            // Each addSerializer call covers exactly the class named; SimpleModule keeps one entry
            // per class, so a second call for the same class replaces the earlier pairing.
            addSerializer(CheckInRequest::class.java, ErrorBodySerializer())
            addSerializer(CreateCustomListRequest::class.java, ListRequestSerializer())
            addSerializer(EditCommentRequest::class.java, CommentBodySerializer())
            addSerializer(ImdbHistory::class.java, ImdbHistorySerializer())
            addSerializer(ImdbIds::class.java, ImdbIdsSerializer())
            addSerializer(WatchlistEntry::class.java, RatingBodySerializer())
            addSerializer(WatchlistRequest::class.java, SyncItemsSerializer())
            addSerializer(PostCommentRequest::class.java, CommentItemSerializer())
            addSerializer(WatchedHistory::class.java, WatchedHistorySerializer())
            addSerializer(TraktShowHistory::class.java, ShowSeasonsSerializer())
            // Any TraktId field inside a body written by this mapper is also written with this
            // serializer, not only top-level TraktId bodies.
            addSerializer(TraktId::class.java, TraktIdSerializer())
            addSerializer(ItemListRequest::class.java, SyncItemListSerializer())
            addSerializer(TraktRating::class.java, RatingItemSerializer())
            addSerializer(ItemsRequest::class.java, RatedItemsSerializer())

            // As with the serializers, each response class maps to one parser, and a later
            // addDeserializer for the same class replaces the earlier one.
            addDeserializer(AddedMovies::class.java, AddedMoviesCountParser())
            addDeserializer(AnticipatedMovies::class.java, MovieListParser())
            addDeserializer(AnticipatedShows::class.java, ShowListParser())
            addDeserializer(CalendarMovies::class.java, CalendarMoviesParser())
            addDeserializer(CalendarShows::class.java, CalendarEpisodesParser())
            // One parser instance, with its one SpoilerFormatter, is shared by every Comment reply
            // read through this mapper.
            addDeserializer(Comment::class.java, CommentParser(SpoilerFormatter()))
            addDeserializer(CustomListModel::class.java, PersonalListParser())
            addDeserializer(CustomListItems::class.java, MixedHistoryParser())
            addDeserializer(Episode::class.java, EpisodeParser())
            addDeserializer(EpisodeRatings::class.java, EpisodeRatingListParser())
            addDeserializer(EpisodeSearchResults::class.java, ShowEpisodeScoreListParser())
            addDeserializer(EpisodeWatchlist::class.java, EpisodeListParser())
            addDeserializer(Follower::class.java, UserParser2())
            addDeserializer(FollowStatus::class.java, FollowStatusParser())
            addDeserializer(Friend::class.java, UserWrapperParser())
            addDeserializer(MovieList2::class.java, MovieListParser2())
            addDeserializer(SyncStats::class.java, SyncStatsParser())
            addDeserializer(CommentList::class.java, CommentParser2())
            addDeserializer(ListCollection::class.java, ListListParser())
            addDeserializer(MovieItemList::class.java, MovieItemListParser())
            addDeserializer(ShowList2::class.java, ShowListParser2())
            addDeserializer(TextSearchResults::class.java, RatedItemsParser())
            // ServiceLocator.dispatchQueue is read once, here, when the module is built; a value
            // set later is not seen by this parser.
            addDeserializer(TitleDetails::class.java, MovieParser(ServiceLocator.dispatchQueue))
            addDeserializer(MovieHistory::class.java, WatchedMovieListParser())
            addDeserializer(MovieHistoryIds::class.java, MovieIdSetParser())
            addDeserializer(MovieRatings::class.java, MovieRatingListParser())
            addDeserializer(MovieSearchResults::class.java, MovieScoreListParser())
            addDeserializer(MovieWatchlist::class.java, MovieListDeserializer())
            addDeserializer(MaxNumber::class.java, MaxNumberDeserializer())
            addDeserializer(People::class.java, CreditsDeserializer())
            addDeserializer(Person::class.java, PersonDeserializer())
            addDeserializer(PersonMovies::class.java, CastMovieListDeserializer())
            addDeserializer(PersonShows::class.java, CastShowListDeserializer())
            addDeserializer(PopularMovies::class.java, MovieItemListDeserializer())
            addDeserializer(PopularShows::class.java, ShowItemListDeserializer())
            addDeserializer(Season::class.java, EpisodeDeserializer())
            addDeserializer(SeasonEpisodesTranslations::class.java, EpisodeTranslationsDeserializer())
            addDeserializer(SeenEpisodeStatus::class.java, SeenStateDeserializer())
            addDeserializer(SeenMovieStatus::class.java, WatchedStateDeserializer())
            // The ShowMapper gets ServiceLocator.dispatcher as it stands at module build time, and
            // that mapper is shared by all Show replies.
            addDeserializer(Show::class.java, ShowDeserializer(ShowMapper(ServiceLocator.dispatcher)))
            addDeserializer(ShowHistory::class.java, WatchHistoryDeserializer())
            addDeserializer(ShowRatings::class.java, RatingDeserializer())
            addDeserializer(ShowSearchResults::class.java, ShowScoreListDeserializer())
            addDeserializer(ShowWatchedProgress::class.java, ShowProgressDeserializer())
            addDeserializer(ShowWatchlist::class.java, ShowListDeserializer())
            // Token replies from both the code exchange and refresh requests come back as this
            // type, so this pairing must stay for the authenticator's refresh path to parse new
            // tokens.
            addDeserializer(TraktAccessToken::class.java, OAuthTokenParser())
            addDeserializer(TraktUser::class.java, UserParser())
            addDeserializer(UserSlug::class.java, UserSlugParser())
            addDeserializer(TraktUserStats::class.java, StatsParser())
            addDeserializer(Translation::class.java, TitleInfoParser())
            addDeserializer(TrendingLists::class.java, ListsParser())
            // Like the Show parser, this takes the dispatcher captured when the module is built.
            addDeserializer(UserComments::class.java, CommentActivityParser(ServiceLocator.dispatcher))
            addDeserializer(UserMovieRatings::class.java, MovieRatingsParser())
        }

        // The module must be registered before createService, since the Retrofit converter is
        // created from this same mapper and its readers and writers should see every pairing
        // above.
        serializer.registerModule(builder)
        // Production passes a fresh default builder; createService adds the authenticator to
        // whatever builder it receives.
        createService(OkHttpClient.Builder())
    }

    /** The API service over a client made from the builder (a test hands in its own), wired as below. */
    internal fun createService(client: OkHttpClient.Builder): TraktApiService {
        // The authenticator comes back with the Retrofit because it is attached to the client
        // before any service exists; its fields are filled in below to close that loop.
        val (retrofit, tokenAuthenticator) = createRetrofit(client)
        val traktService = retrofit.createUnboxed(TraktService::class.java)
        // Without this assignment the authenticator would have no service to call through when it
        // handles an unauthorized reply.
        tokenAuthenticator.apiService = traktService
        // A function reference, not a value, so each authentication attempt reads the currently
        // stored token rather than one captured at startup.
        tokenAuthenticator.getAccessToken = ::loadAccessToken
        // Refreshed tokens are saved through the repository that loadAccessToken reads, so it
        // returns them afterwards.
        tokenAuthenticator.saveAccessToken = { ServiceLocator.remoteRepository.setAccessToken(it) }
        // On a failed refresh the stored session is cleared and the user is sent back through
        // OAuth, from outside any activity.
        tokenAuthenticator.handleUnsuccessfulTokenRefresh = ::startOAuthActivity
        // Wraps the Retrofit interface with ServiceLocator.dispatcher; the extension functions in
        // this package call it through the service property.
        return TraktApiService(traktService, ServiceLocator.dispatcher)
    }

    private fun createRetrofit(client: OkHttpClient.Builder): Pair<Retrofit, TokenAuthenticator> {
        // OkHttp calls an Authenticator when a reply comes back with status 401, which is where
        // token refresh is hooked into every request made with this client.
        val tokenAuthenticator = TokenAuthenticator()
        val okHttpClient = client
            .authenticator(tokenAuthenticator)
            .build()

        // The base URL can be overridden with the trakt.url system property, for example to point
        // a test at a local server; Retrofit rejects a base URL whose path does not end in a
        // slash, so an override must keep the trailing slash.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("trakt.url", "https://api.trakt.tv/"))
            .addConverterFactory(JacksonConverterFactory.create(serializer))
            .client(okHttpClient)
            .build()

        // Returned as a pair so createService can reach the authenticator after creating the
        // service from this Retrofit.
        return retrofit to tokenAuthenticator
    }

    /**
     * Null when the repository holds no token, for example after logout.
     */
    private fun loadAccessToken(): TraktAccessToken? = ServiceLocator.remoteRepository.getAccessToken()

    private fun startOAuthActivity() {
        // Logout runs first, so the stored token is cleared before the OAuth screen opens.
        ServiceLocator.remoteRepository.logout()
        val context = ServiceLocator.context
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ServiceLocator.context is not an
        // Activity, which Android requires for starting an activity from such a context.
        val intent = Intent(context, IntegrateTraktOAuthActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
}
