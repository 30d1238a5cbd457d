/*
 * Callback shapes for asynchronous work, each ending in either success or failure.
 */
package app.lorlavo.support

/** Gets the value of one call, or its failure. */
interface ListCallback<T> {
    fun onSuccess(value: T)
    fun onError(error: Exception)
}

/** Gets the value of one call, or its failure of type E. */
interface ResultCallback<T, E : Exception> {
    fun onSuccess(value: T)
    fun onError(error: E)
}

/** Hears that an action was done, or why it failed. */
interface ActionCallback {
    fun onSuccess()
    fun onError(error: Exception)
}

/**
 * Only another name for ActionCallback, so either name accepts the same objects.
 */
typealias SyncListener = ActionCallback
