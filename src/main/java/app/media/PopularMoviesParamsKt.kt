/*
 * Turns PopularMoviesParams into optional query strings, each null while its filter stays at its
 * default.
 */
package app.media

/**
 * Joins genre slugs with commas in list order, so slugs "x" and "y" give "x,y".
 */
fun PopularMoviesParams.genreQuery(): String? =
    if (genres.isEmpty()) null else genres.asSequence().map { it.slug }.joinToString(",")

fun PopularMoviesParams.ratingRange(): String? =
    if (minimumRating == 0 && maximumRating == 100) {
      null
    } else "$minimumRating-$maximumRating"

fun PopularMoviesParams.runtimeRange(): String? =
    if (minimumRuntime == 0 && maximumRuntime == Int.MAX_VALUE) {
      null
    } else "$minimumRuntime-$maximumRuntime"

/**
 * An open end is filled in, so fromYear 1990 with no toYear gives "1990-9999".
 */
fun PopularMoviesParams.yearRange(): String? =
    if (fromYear == null && toYear == null) {
      null
    } else "${fromYear ?: 0}-${toYear ?: 9999}"
