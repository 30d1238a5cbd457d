/*
 * Holds AutoCloseable resources by string key and closes them when a key's value is replaced or
 * the store is closed. Map access is guarded by lock, while isClosed is volatile and read outside
 * the lock. Once clear2 has run, any closeable passed to setCloseable is closed at once instead of
 * stored.
 */
package app.viewmodel5

class CloseableStore {

    @Volatile
    private var isClosed = false

    private val closeables = mutableMapOf<String, AutoCloseable>()
    private val closeableSet = mutableSetOf<AutoCloseable>()

    private val lock = Any()

    private fun closeSafely(closeable: AutoCloseable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: Exception) {
                // A failure while closing reaches the caller of setCloseable or clear2 as a
                // RuntimeException.
                throw RuntimeException(e)
            }
        }
    }

    fun setCloseable(key: String, closeable: AutoCloseable) {
        if (isClosed) {
            closeSafely(closeable)
            return
        }

        val oldCloseable = synchronized(lock) {
            closeables.put(key, closeable)
        }

        // The replaced value, if any, is closed after the lock is released.
        closeSafely(oldCloseable)
    }

    fun getCloseable(key: String): AutoCloseable? {
        return synchronized(lock) {
            closeables[key]
        }
    }

    fun clear2() {
        if (isClosed) {
            return
        }

        // Set before closing, so a second call returns early.
        isClosed = true

        synchronized(lock) {
            for (closeable in closeables.values) {
                closeSafely(closeable)
            }

            for (closeable in closeableSet) {
                closeSafely(closeable)
            }

            closeableSet.clear()
        }
    }
}
