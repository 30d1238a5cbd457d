/*
 * Lets callers pass a suspend lambda that receives the TraktService to call.
 */
package app.auth

/** One call, or a few, run against the Trakt service. */
fun interface ApiBlock<T> {
    suspend fun run(api: TraktService): T
}
