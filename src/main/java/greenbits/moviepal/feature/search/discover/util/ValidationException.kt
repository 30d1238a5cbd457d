package greenbits.moviepal.feature.search.discover.util

/**
 * A discover form's input that can't make a search; code is the string resource that says why.
 */
class ValidationException(val code: Int) : RuntimeException()
