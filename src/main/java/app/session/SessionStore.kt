/*
 * Untyped map from id to presenter.
 */
package app.session

/**
 * Keeps presenters by id across configuration changes, for the life of the process.
 */
class SessionStore {
    private val presenters = HashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(id: String): T? = presenters[id] as T?

    fun put(id: String, presenter: Any) {
        // An existing id is overwritten.
        presenters[id] = presenter
    }

    fun remove(id: String) {
        presenters.remove(id)
    }
}
