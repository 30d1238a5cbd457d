/*
 * Holds one discover query and turns each part into query text: lists are comma-joined, genres by
 * slug, and ranges dash-joined. An empty list or an unset range gives null.
 */
package app.api

import app.genre.Genre2
import app.genre.GenresSearchMethod

/** A page of a discover search: genres, and how the genres must match. */
data class DiscoverFilter(
    val page: Int,
    val genres: List<Genre2>,
    val genreMatch: GenresSearchMethod,
    val types: List<String>,
    val years: IntRange?,
    val ratings: IntRange?,
)

fun DiscoverFilter.typesParam(): String? = types.takeIf { it.isNotEmpty() }?.joinToString(",")

fun DiscoverFilter.genresParam(): String? = genres.takeIf { it.isNotEmpty() }?.joinToString(",") { it.slug }

/**
 * Example: years 1990..1999 gives "1990-1999".
 */
fun DiscoverFilter.yearsParam(): String? = years?.let { "${it.first}-${it.last}" }

fun DiscoverFilter.ratingsParam(): String? = ratings?.let { "${it.first}-${it.last}" }
