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
fun <T> Result<T>.getOrThrow(): Any? =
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
