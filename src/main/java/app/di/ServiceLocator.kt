/*
 * Builds and hands out the app's repositories and helpers as process-wide single instances, once
 * initialize has stored the application context. Most getters check a private nullable field,
 * build the object on the first read and return the cached one after that; three use Kotlin lazy
 * delegates instead. Several objects are wired together through these getters, so reading one may
 * build others first, and every repository that takes a TraktAuthRepository gets the one built by
 * remoteRepository. One CrashReporter, created with the object, is passed to every component here
 * that takes one.
 */
package app.di

import greenbits.moviepal.R

import android.content.Context
import androidx.preference.PreferenceManager
import app.auth.TraktApiService
import app.auth.TraktClientHolder
import app.conversation.ConversationMessageWriter
import app.conversation.ConversationRepository
import app.conversation.MessageParser
import app.conversation.NotificationPreferenceRepository
import app.fanart.FanartClient
import app.firestore.ConversationCreator
import app.firestore.SharedListDeleter
import app.firestore.SharedListItemRemover
import app.firestore.SharedListItemWriter
import app.firestore.SharedListJoiner
import app.firestore.SharedListLeaver
import app.firestore.SharedListRenamer
import app.lorlavo.support.CrashReporter
import app.lorlavo.support.SharedListMapper
import app.session.SessionStore
import app.time.ClockSource
import app.tmdb.model.TmdbClient
import app.trakt.MitaVel
import app.trakt.FriendsRepository
import app.trakt.MovieListRepository
import app.trakt.RatingsSyncRepository
import app.trakt.SharedListRepository
import app.trakt.TraktAuthRepository
import app.trakt.TraktSeenRepository
import app.trakt.TraktShowViewModel
import app.trakt.TraktSyncRepository
import app.trakt.UserService
import app.trakt.UsersByIdCache
import app.trakt.WatchRegionStore
import app.trakt.WatchlistRepository
import app.trakt.auth.TraktStore
import app.trakt2.CommentMerger
import app.trakt2.CommentRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import data.mapper.MovieMapper
import images.ImageRepository
import listings.ListingsAppearanceStore
import users.UserFetcher

object ServiceLocator {
    /**
     * Returns the object itself, so callers that go through an instance accessor reach the same
     * singleton as direct member access.
     */
    val instance: ServiceLocator get() = this

    /**
     * Must be set by initialize before any getter that builds from it is read. Reading it earlier
     * throws UninitializedPropertyAccessException, which also happens indirectly through any
     * getter that first builds remoteRepository.
     */
    lateinit var context: Context

    /**
     * Each nullable field below caches what its getter builds on first read. Null only means not
     * built yet, and nothing in this object sets one back to null.
     */
    private var _remoteRepository: TraktAuthRepository? = null
    private var _movieListRepository: FriendsRepository? = null
    private var feedRepository: MovieListRepository? = null
    private var dataRepository: TraktSyncRepository? = null
    private var contentRepository: TraktSeenRepository? = null
    private var _accountRepository: UsersByIdCache? = null
    private var _profileRepository: WatchlistRepository? = null
    private var _messageService: CommentRepository? = null
    private var _firestoreRepository: ConversationRepository? = null
    private var _postRepository: MitaVel? = null
    private var _userRepository: SharedListRepository? = null
    private var _configStore: ImageRepository? = null
    /**
     * Created when the object is first touched, so this single CrashReporter exists before any
     * getter runs. It is the one handed to the mapper, the conversation notification settings,
     * postRepository and the shared list tasks.
     */
    private val taskExecutor: CrashReporter = CrashReporter()
    /**
     * Built eagerly with the shared CrashReporter rather than on demand, since it needs no
     * context.
     */
    val dispatchQueue: MovieMapper = MovieMapper(taskExecutor)
    private var _eventDispatcher: UserService? = null
    private var _notificationRepository: RatingsSyncRepository? = null
    val sessionStore: SessionStore = SessionStore()

    /**
     * LazyThreadSafetyMode.NONE takes no lock, so the single-instance guarantee holds only when
     * the first read comes from one thread. The same holds for the null-check getters below.
     */
    private val syncManagerLazy = lazy(LazyThreadSafetyMode.NONE) { createSyncManager() }

    private val localDatabaseLazy =
        lazy(LazyThreadSafetyMode.NONE) { createLocalDatabase() }

    /**
     * Built on first read from context, so initialize must come first.
     */
    val localDatabase: ListingsAppearanceStore
        get() = localDatabaseLazy.value

    private val preferencesLazy =
        lazy(LazyThreadSafetyMode.NONE) { createPreferencesRepository() }

    /**
     * Combines the default shared preferences, a preference key read from resources and the TMDB
     * service. Like localDatabase, it needs context on first read.
     */
    val preferencesRepository: WatchRegionStore
        get() = preferencesLazy.value

    val remoteRepository: TraktAuthRepository
        get() {
            // Every getter of this kind checks for null, builds, then returns with !!. The !!
            // cannot fail on this path because the field was just assigned when it was null.
            if (_remoteRepository == null) {
                // A new TraktStore is constructed from context here, distinct from the one
                // messageService constructs for itself.
                _remoteRepository =
                    TraktAuthRepository(
                        traktStore = TraktStore(context),
                        database = FirebaseDatabase.getInstance(),
                        auth = FirebaseAuth.getInstance(),
                        saveUserSlugInFirebase = ClockSource(),
                    )
            }
            return _remoteRepository!!
        }

    val eventDispatcher: UserService
        get() {
            if (_eventDispatcher == null) {
                _eventDispatcher = UserService(TraktClientHolder.service)
            }
            return _eventDispatcher!!
        }

    val messageService: CommentRepository
        get() {
            if (_messageService == null) {
                _messageService =
                    CommentRepository(
                        traktApiService = TraktClientHolder.service,
                        traktStore = TraktStore(context),
                        combineUserAndMovieComments = CommentMerger(),
                    )
            }
            return _messageService!!
        }

    val notificationRepository: RatingsSyncRepository
        get() {
            if (_notificationRepository == null) {
                // Reading remoteRepository here builds it first if needed, so this and the other
                // Trakt repositories below share the single TraktAuthRepository.
                _notificationRepository = RatingsSyncRepository(remoteRepository, TraktClientHolder.service)
            }
            return _notificationRepository!!
        }

    val firestoreRepository: ConversationRepository
        get() {
            if (_firestoreRepository == null) {
                // FirebaseFirestore.getInstance returns the default app instance on each call, so
                // the repository, the message writer and the notification settings all use the
                // same database.
                _firestoreRepository =
                    ConversationRepository(
                        firestore = FirebaseFirestore.getInstance(),
                        conversationMessageParser = MessageParser(),
                        auth = FirebaseAuth.getInstance(),
                        writeMessageToConversation = ConversationMessageWriter(FirebaseFirestore.getInstance()),
                        enableConversationNotifications =
                            NotificationPreferenceRepository(
                                firestore = FirebaseFirestore.getInstance(),
                                crashReporter = taskExecutor,
                            ),
                    )
            }
            return _firestoreRepository!!
        }

    val dispatcher: CrashReporter
        get() = taskExecutor

    val postRepository: MitaVel
        get() {
            if (_postRepository == null) {
                _postRepository = MitaVel(FirebaseFirestore.getInstance(), TraktClientHolder.service, taskExecutor)
            }
            return _postRepository!!
        }

    val syncRepository: TraktSyncRepository
        get() {
            if (dataRepository == null) {
                dataRepository =
                    TraktSyncRepository(
                        store = remoteRepository,
                        apiService = TraktClientHolder.service,
                    )
            }
            return dataRepository!!
        }

    val movieListRepository: FriendsRepository
        get() {
            if (_movieListRepository == null) {
                _movieListRepository =
                    FriendsRepository(TraktClientHolder.service, remoteRepository)
            }
            return _movieListRepository!!
        }

    /**
     * This getter builds a MovieListRepository, while movieListRepository above builds a
     * FriendsRepository; callers choose by the type they need.
     */
    val friendRepository: MovieListRepository
        get() {
            if (feedRepository == null) {
                feedRepository =
                    MovieListRepository(remoteRepository, TraktClientHolder.service)
            }
            return feedRepository!!
        }

    val showRepository: TraktSeenRepository
        get() {
            if (contentRepository == null) {
                // Chained build example: on a fresh process, the first read here builds
                // remoteRepository, then profileRepository (which reuses that remoteRepository),
                // and only then the TraktSeenRepository. Arguments are evaluated left to right, so
                // all three end up sharing one TraktAuthRepository.
                contentRepository =
                    TraktSeenRepository(
                        TraktClientHolder.service,
                        remoteRepository,
                        profileRepository,
                    )
            }
            return contentRepository!!
        }

    val profileRepository: WatchlistRepository
        get() {
            if (_profileRepository == null) {
                _profileRepository =
                    WatchlistRepository(remoteRepository, TraktClientHolder.service)
            }
            return _profileRepository!!
        }

    val userRepository: SharedListRepository
        get() {
            if (_userRepository == null) {
                // Seven task objects each get the default Firestore instance, and five of them,
                // the renamer, joiner, leaver, item writer and item remover, also receive the
                // shared CrashReporter.
                _userRepository =
                    SharedListRepository(
                        firestore = FirebaseFirestore.getInstance(), auth = FirebaseAuth.getInstance(),
                        sharedListParser = SharedListMapper(),
                        createSharedListTask = ConversationCreator(FirebaseFirestore.getInstance()),
                        renameSharedListTask = SharedListRenamer(FirebaseFirestore.getInstance(), taskExecutor),
                        deleteSharedListTask = SharedListDeleter(FirebaseFirestore.getInstance()),
                        joinSharedListTask = SharedListJoiner(FirebaseFirestore.getInstance(), taskExecutor),
                        leaveSharedListTask = SharedListLeaver(FirebaseFirestore.getInstance(), taskExecutor),
                        addToSharedListTask = SharedListItemWriter(FirebaseFirestore.getInstance(), taskExecutor),
                        removeFromSharedListTask = SharedListItemRemover(FirebaseFirestore.getInstance(), taskExecutor),
                    )
            }
            return _userRepository!!
        }

    val accountRepository: UsersByIdCache
        get() {
            if (_accountRepository == null) {
                // Takes nothing from context, so this getter can be read before initialize.
                _accountRepository =
                    UsersByIdCache(
                        auth = FirebaseAuth.getInstance(),
                        firebaseDatabase = FirebaseDatabase.getInstance(),
                        usersByIdTask = UserFetcher(),
                    )
            }
            return _accountRepository!!
        }

    /** The app's Trakt client, as the shared list screens ask for it. */
    fun getTraktClient(): TraktApiService = TraktClientHolder.service

    val configStore: ImageRepository
        get() {
            if (_configStore == null) {
                // Pulls its services from TmdbClient and FanartClient rather than
                // TraktClientHolder, and needs no context.
                _configStore =
                    ImageRepository(
                        tmdbApiService = TmdbClient.repository,
                        fanartApiService = FanartClient.getFanartService(),
                    )
            }
            return _configStore!!
        }

    /**
     * Lazy like localDatabase; its first read also builds remoteRepository through
     * createSyncManager.
     */
    val syncManager: TraktShowViewModel
        get() = syncManagerLazy.value

    /**
     * Stores the application context rather than the one given, so this process-long object keeps
     * no Activity alive. A second call replaces context, but objects already built keep whatever
     * they were given.
     */
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    private fun createSyncManager(): TraktShowViewModel =
        TraktShowViewModel(
            traktApiService = TraktClientHolder.service,
            traktStoreRepository = remoteRepository,
        )

    private fun createLocalDatabase(): ListingsAppearanceStore =
        ListingsAppearanceStore(context)

    private fun createPreferencesRepository(): WatchRegionStore {
        // getDefaultSharedPreferences opens the app's default preference file, the same one
        // androidx preference screens write to.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The country key is resolved from string resources when this store is built, so it is
        // read once and kept for the store's life.
        return WatchRegionStore(
            preferences = preferences,
            watchCountryPrefsKey = context.getString(R.string.pref_key_country_code),
            tmdbApiService = TmdbClient.repository,
        )
    }
}
