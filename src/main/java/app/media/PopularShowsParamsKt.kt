/*
 * Builds optional query strings from PopularShowsParams, each null while its filter sits at its
 * default.
 */
package app.media

fun PopularShowsParams.genreQuery(): String? =
    if (genres.isEmpty()) null else genres.asSequence().map { it.slug }.joinToString(",")

/**
 * Network names are joined as given, in the set's iteration order, so "A" and "B" give "A,B".
 */
val PopularShowsParams.networkQuery: String?
  get() = if (networks.isEmpty()) null else networks.joinToString(",")

fun PopularShowsParams.ratingRange(): String? =
    if (minimumRating == 0 && maximumRating == 100) {
      null
    } else "$minimumRating-$maximumRating"

/**
 * Only the default pair 0 and Int.MAX_VALUE yields null; minimumRuntime 30 alone gives
 * "30-2147483647".
 */
fun PopularShowsParams.runtimeRange(): String? =
    if (minimumRuntime == 0 && maximumRuntime == Int.MAX_VALUE) {
      null
    } else "$minimumRuntime-$maximumRuntime"

fun PopularShowsParams.yearRange(): String? =
    if (fromYear == null && toYear == null) {
      null
    } else "${fromYear ?: 0}-${toYear ?: 9999}"
