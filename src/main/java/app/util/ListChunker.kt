/*
 * Wraps Kotlin's chunked: five items at size 2 give pieces of 2, 2 and 1.
 */
package app.util

/**
 * Splits a list into consecutive pieces of at most the given size.
 */
object ListChunker {
    fun <T> chunk(list: List<T>, size: Int): List<List<T>> = list.chunked(size)
}
