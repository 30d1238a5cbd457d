package app.auth

import android.content.Intent
import app.di.ServiceLocator
import app.media.AddedMovies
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
import app.media.MovieList2
import app.media.ImdbHistory
import app.media.ImdbIds
import app.media.SyncStats
import app.media.CommentList
import app.media.ListCollection
import app.media.ShowList2
import app.model.CustomListModel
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
import greenbits.moviepal.feature.integration.trakt.oauth.model.auth.TraktAccessToken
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
import S1.s_2
import e2.b_2
import bb.a_2

/**
 * Process-wide holder that builds the serializer, the Retrofit client and the token authenticator
 * once, when service is first read.
 */
object TraktClientHolder {

    /**
     * The same instance is configured by G below and handed to the converter factory in
     * createRetrofit. That way, every request and response uses the registrations made in service.
     */
    private val serializer: s_2 = s_2()

    /**
     * Building this value has side effects. Registrations happen in order, then the authenticator
     * is wired, and reading it can reach ServiceLocator before the app context is set.
     */
    val service: TraktApiService = run {
        // The h calls pair request classes with serializers used when writing bodies. The g calls
        // pair response classes with parsers used when reading replies.
        val builder = b_2().apply {
            h(AuthCodeRequest::class.java, AuthCodeRequestSerializer())
            h(RefreshRequest::class.java, RefreshTokenRequestSerializer())
            h(CheckInRequest::class.java, ErrorBodySerializer())
            h(CreateCustomListRequest::class.java, ListRequestSerializer())
            h(EditCommentRequest::class.java, CommentBodySerializer())
            h(ImdbHistory::class.java, ImdbHistorySerializer())
            h(ImdbIds::class.java, ImdbIdsSerializer())
            h(WatchlistEntry::class.java, RatingBodySerializer())
            h(WatchlistRequest::class.java, SyncItemsSerializer())
            h(PostCommentRequest::class.java, CommentItemSerializer())
            h(WatchedHistory::class.java, WatchedHistorySerializer())
            h(TraktShowHistory::class.java, ShowSeasonsSerializer())
            h(TraktId::class.java, TraktIdSerializer())
            h(ItemListRequest::class.java, SyncItemListSerializer())
            h(TraktRating::class.java, RatingItemSerializer())
            h(ItemsRequest::class.java, RatedItemsSerializer())

            g(AddedMovies::class.java, AddedMoviesCountParser())
            g(AnticipatedMovies::class.java, MovieListParser())
            g(AnticipatedShows::class.java, ShowListParser())
            g(CalendarMovies::class.java, CalendarMoviesParser())
            g(CalendarShows::class.java, CalendarEpisodesParser())
            // The comment parser is given a SpoilerFormatter, so spoiler handling happens while
            // parsing.
            g(Comment::class.java, CommentParser(SpoilerFormatter()))
            g(CustomListModel::class.java, PersonalListParser())
            g(CustomListItems::class.java, MixedHistoryParser())
            g(Episode::class.java, EpisodeParser())
            g(EpisodeRatings::class.java, EpisodeRatingListParser())
            g(EpisodeSearchResults::class.java, ShowEpisodeScoreListParser())
            g(EpisodeWatchlist::class.java, EpisodeListParser())
            g(Follower::class.java, UserParser2())
            g(FollowStatus::class.java, FollowStatusParser())
            g(Friend::class.java, UserWrapperParser())
            g(MovieList2::class.java, MovieListParser2())
            g(SyncStats::class.java, SyncStatsParser())
            g(CommentList::class.java, CommentParser2())
            g(ListCollection::class.java, ListListParser())
            g(MovieItemList::class.java, MovieItemListParser())
            g(ShowList2::class.java, ShowListParser2())
            g(TextSearchResults::class.java, RatedItemsParser())
            // Movie parsing needs the mapper from ServiceLocator, so ServiceLocator must be ready
            // before service is first accessed.
            g(TitleDetails::class.java, MovieParser(ServiceLocator.getMovieMapper()))
            g(MovieHistory::class.java, WatchedMovieListParser())
            g(MovieHistoryIds::class.java, MovieIdSetParser())
            g(MovieRatings::class.java, MovieRatingListParser())
            g(MovieSearchResults::class.java, MovieScoreListParser())
            g(MovieWatchlist::class.java, MovieListDeserializer())
            g(MaxNumber::class.java, MaxNumberDeserializer())
            g(People::class.java, CreditsDeserializer())
            g(Person::class.java, PersonDeserializer())
            g(PersonMovies::class.java, CastMovieListDeserializer())
            g(PersonShows::class.java, CastShowListDeserializer())
            g(PopularMovies::class.java, MovieItemListDeserializer())
            g(PopularShows::class.java, ShowItemListDeserializer())
            g(Season::class.java, EpisodeDeserializer())
            g(SeasonEpisodesTranslations::class.java, EpisodeTranslationsDeserializer())
            g(SeenEpisodeStatus::class.java, SeenStateDeserializer())
            g(SeenMovieStatus::class.java, WatchedStateDeserializer())
            // ShowMapper gets the shared task executor. This is the same executor that is later
            // passed to TraktApiService.
            g(Show::class.java, ShowDeserializer(ShowMapper(ServiceLocator.getTaskExecutor())))
            g(ShowHistory::class.java, WatchHistoryDeserializer())
            g(ShowRatings::class.java, RatingDeserializer())
            g(ShowSearchResults::class.java, ShowScoreListDeserializer())
            g(ShowWatchedProgress::class.java, ShowProgressDeserializer())
            g(ShowWatchlist::class.java, ShowListDeserializer())
            g(TraktAccessToken::class.java, OAuthTokenParser())
            g(TraktUser::class.java, UserParser())
            g(UserSlug::class.java, UserSlugParser())
            g(TraktUserStats::class.java, StatsParser())
            g(Translation::class.java, TitleInfoParser())
            g(TrendingLists::class.java, ListsParser())
            g(UserComments::class.java, CommentActivityParser(ServiceLocator.getTaskExecutor()))
            g(UserMovieRatings::class.java, MovieRatingsParser())
        }

        // Registrations are applied to the serializer before createRetrofit wraps it. This keeps
        // the order: builder filled, serializer configured, converter built.
        serializer.G(builder)
        // The authenticator is created before any service exists and is filled in below. It is
        // usable only after the following assignments run.
        val (retrofit, tokenAuthenticator) = createRetrofit()
        val traktService = retrofit.create(TraktService::class.java)
        // The authenticator needs the API service to refresh tokens, so the service it belongs to
        // is assigned after creation, which breaks the circular dependency.
        tokenAuthenticator.apiService = traktService
        // Tokens are read fresh from the repository at each use, never cached here, so a saved
        // refresh is seen by the next request.
        tokenAuthenticator.accessTokenProvider = ::loadAccessToken
        val authRepository = ServiceLocator.getRemoteRepository()
        // Refreshed tokens are saved through the repository, so loadAccessToken returns them
        // afterwards.
        tokenAuthenticator.tokenSaver = authRepository::saveAccessToken
        // If a refresh fails, the user is logged out and sent to the OAuth screen.
        tokenAuthenticator.refreshFailureHandler = ::startOAuthActivity
        TraktApiService(traktService, ServiceLocator.getTaskExecutor())
    }

    /**
     * The authenticator is returned with Retrofit so the caller can finish wiring it. OkHttp calls
     * it when a response asks for authentication.
     */
    private fun createRetrofit(): Pair<Retrofit, TokenAuthenticator> {
        val tokenAuthenticator = TokenAuthenticator()
        val okHttpClient = OkHttpClient.Builder()
            .authenticator(tokenAuthenticator)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.trakt.tv/")
            .addConverterFactory(a_2.f(serializer))
            .client(okHttpClient)
            .build()

        return retrofit to tokenAuthenticator
    }

    private fun loadAccessToken(): TraktAccessToken? = ServiceLocator.getRemoteRepository().accessToken

    /**
     * Logout runs before the activity starts, so the OAuth screen opens with no stored token.
     */
    private fun startOAuthActivity() {
        ServiceLocator.getRemoteRepository().logout()
        val context = ServiceLocator.appContext
        val intent = Intent(context, IntegrateTraktOAuthActivity::class.java).apply {
            // NEW_TASK is needed because the application context is not an Activity, and starting
            // an activity from it without this flag is rejected.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
}
