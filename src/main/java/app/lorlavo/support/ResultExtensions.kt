package app.lorlavo.support

import greenbits.moviepal.util.NotIntegratedWithTraktException

@Suppress("UNUSED")
fun <T, R> Result<T>?.getOrDefault(defaultValue: R): Any? =
    when (this) {
        is Result.Success -> result
        else -> defaultValue
    }

@Suppress("UNUSED")
fun <T> Result<T>.getOrNull(): Any? =
    when (this) {
        is Result.Success -> result
        else -> null
    }

/**
 * Loading is treated as a failure and throws NotIntegratedWithTraktException.
 */
fun <T> Result<T>.getOrThrow(): T =
    when (this) {
        is Result.Success -> result
        is Result.Error -> throw error
        is Result.Loading -> throw NotIntegratedWithTraktException()
    }

fun <T> kotlin.Result<T>.toResult(): Result<T> =
    if (isSuccess) {
        // Only reached on success, so this getOrThrow cannot throw.
        Result.Success(getOrThrow())
    } else {
        // A failed kotlin.Result always holds an exception, so the !! holds.
        Result.Error(exceptionOrNull()!!)
    }

/**
 * Transforms the value of a Success; Error and Loading pass through.
 */
fun <T, R> Result<T>.map(transform: (T) -> R): Result<R> =
    when (this) {
        is Result.Success -> Result.Success(transform(result))
        is Result.Error -> this
        is Result.Loading -> this
    }

/**
 * The value of a Success, or the given default for Error and Loading.
 */
fun <T> Result<T>.valueOr(default: T): T =
    when (this) {
        is Result.Success -> result
        else -> default
    }
