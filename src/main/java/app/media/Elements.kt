/*
 * Maps the reply item names used by the app.media parsers onto app.model types. Several are Pairs
 * whose first part is the title or its ids and whose second is a time, an Int or a comment.
 */
package app.media

import app.model.CustomList
import app.model.Episode
import app.model.EpisodeIds
import app.model.MovieMetadata
import app.model.RatedItem
import app.model.ScoredItem
import app.model.Show
import app.model.ShowIds
import app.model.ShowScore
import app.model.TitleDetails
import app.model.Translation
import app.trakt2.Comment
import app.trakt2.MediaIdentifier
import java.time.ZonedDateTime

// The items of the list replies, as their parsers in app.trakt.adapters read them.
typealias Movie = TitleDetails
typealias AnticipatedMovie = TitleDetails
typealias AnticipatedShow = Show
/**
 * Any, so users must check the runtime type before use.
 */
typealias CustomListItem = Any
typealias WatchlistTraktEpisode = Episode
typealias WatchlistTraktShow = Show
typealias TrendingList = CustomList
/**
 * RatedItem is sealed over movies, shows, episodes, people and lists, so a search hit of any kind
 * fits.
 */
typealias TraktSearchResult = RatedItem
/**
 * These two narrow to single ScoredItem cases.
 */
typealias MovieSearchResult = ScoredItem.Movie
typealias TraktEpisodeSearchResult = ScoredItem.ShowEpisode
typealias TraktShowSearchResult = ShowScore
typealias CheckedInMovie = Pair<TitleDetails, ZonedDateTime>
typealias CheckedRatedMovie = Pair<MovieMetadata, Int>
typealias TraktRatingMovie = Pair<TitleDetails, Int>
typealias TraktRatingShow = Pair<ShowIds, Int>
typealias TraktRatingEpisode = Pair<EpisodeIds, Int>
typealias HistoryTraktShow = Pair<Show, ZonedDateTime>
typealias TraktUserComment = Pair<MediaIdentifier, Comment>
typealias EpisodeTranslation = Translation
