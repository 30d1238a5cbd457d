// Stand-in for the Firebase Realtime Database: one JSON-like tree kept in memory on this device.
// Reads answer from it on the main thread; writes replace the node at their path.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    /**
     * Children keep the order they were first written in; Firebase hands them back sorted by key.
     */
    internal val root = LinkedHashMap<String, Any?>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    companion object {
        private val shared by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared
    }
}

open class Query internal constructor(internal val database: FirebaseDatabase, internal val path: List<String>) {
    /** Children are kept in key order already, so ordering by key leaves the node as it is. */
    fun orderByKey(): Query = this

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.lastOrNull(), read())
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    internal fun read(): Any? = path.fold<String, Any?>(database.root) { node, key -> (node as? Map<*, *>)?.get(key) }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?): Task<Void> {
        var node: MutableMap<String, Any?> = database.root
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node.getOrPut(key) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
        }
        // Stored as given: an Int reads back as an Int and an object as itself, where Firebase
        // gives Long and maps.
        if (value == null) node.remove(path.last()) else node[path.last()] = value
        return Tasks.forResult(null)
    }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun exists(): Boolean = value != null
}

class DatabaseError(val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
