/*
 * Represents success with a value, failure with a throwable, or loading; all Loading instances
 * compare equal and hash to 0.
 */
package app.lorlavo.support

sealed class Result<out R> {
    data class Success<out R>(val result: R) : Result<R>()
    data class Error(val error: Throwable) : Result<Nothing>()
    class Loading : Result<Nothing>() {
        // all instances are considered equal
        override fun equals(other: Any?): Boolean = other is Loading

        override fun hashCode(): Int = 0
    }

    abstract override fun hashCode(): Int
}
