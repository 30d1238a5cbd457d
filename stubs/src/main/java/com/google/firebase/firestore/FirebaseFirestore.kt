// Stand-in for Cloud Firestore: documents are kept in memory on this device. It answers the
// queries the app makes (equality, array-contains and range filters, ordering, limits), applies
// field transforms and dotted update paths, and tells snapshot listeners of each change on the
// main thread. Values are stored as Firestore returns them: whole numbers as Long, dates as
// Timestamp.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {
    internal val documents = LinkedHashMap<String, Map<String, Any?>>()
    // Listeners come and go from other threads while a write tells them of a change.
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun apply(writes: List<Pair<String, (Map<String, Any?>?) -> Map<String, Any?>?>>) {
        for ((path, write) in writes) {
            val next = write(documents[path])
            if (next == null) documents.remove(path) else documents[path] = next
        }
        // Listeners run here at once on the writing thread, after every write anywhere; Firestore
        // calls them on the main thread, only when their results change.
        listeners.forEach { it() }
    }

    internal fun listen(onChange: () -> Unit): ListenerRegistration {
        listeners.add(onChange)
        main { if (onChange in listeners) onChange() }
        return ListenerRegistration { listeners.remove(onChange) }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        /**
         * Works without FirebaseApp.initializeApp, where Firestore's getInstance needs the default
         * app.
         */
        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        internal fun main(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        internal fun <T> done(result: T): Task<T> =
            TaskCompletionSource<T>().also { it.setResult(result) }.task

        /** Converts a written value the way Firestore stores it. */
        internal fun stored(value: Any?): Any? = when (value) {
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            is Date -> Timestamp(value)
            is Enum<*> -> value.name
            is Map<*, *> -> value.entries.associate { it.key.toString() to stored(it.value) }
            is Collection<*> -> value.map { stored(it) }
            is Array<*> -> value.map { stored(it) }
            else -> value
        }

        internal fun compare(a: Any?, b: Any?): Int = when {
            a == null && b == null -> 0
            a == null -> -1
            b == null -> 1
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is String && b is String -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            else -> a.toString().compareTo(b.toString())
        }
    }
}

fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, UNAVAILABLE }
}

/** A sentinel written in place of a value; applied when the write is applied. */
sealed class FieldValue {
    internal abstract fun applyTo(old: Any?): Any?

    private object ServerTimestamp : FieldValue() {
        // Resolved to the device clock at once; in Firestore a pending server timestamp reads as
        // null until the server sets it.
        override fun applyTo(old: Any?): Any? = Timestamp.now()
    }

    private object Delete : FieldValue() {
        override fun applyTo(old: Any?): Any? = Delete
    }

    private class ArrayUnion(val items: List<Any?>) : FieldValue() {
        override fun applyTo(old: Any?): Any? {
            val list = (old as? List<*>)?.toMutableList() ?: ArrayList()
            items.forEach { if (it !in list) list.add(it) }
            return list
        }
    }

    private class ArrayRemove(val items: List<Any?>) : FieldValue() {
        override fun applyTo(old: Any?): Any? = (old as? List<*>)?.filter { it !in items } ?: emptyList<Any?>()
    }

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun delete(): FieldValue = Delete
        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map { FirebaseFirestore.stored(it) })
        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = ArrayRemove(elements.map { FirebaseFirestore.stored(it) })

        /** Writes value at a dotted path inside data, resolving sentinels against the old value. */
        internal fun put(data: MutableMap<String, Any?>, path: List<String>, value: Any?) {
            val key = path.first()
            if (path.size > 1) {
                @Suppress("UNCHECKED_CAST")
                val child = ((data[key] as? Map<String, Any?>) ?: emptyMap()).toMutableMap()
                put(child, path.drop(1), value)
                data[key] = child
                return
            }
            val resolved = resolve(data[key], value)
            if (resolved === Delete) data.remove(key) else data[key] = resolved
        }

        internal fun resolve(old: Any?, value: Any?): Any? = when (value) {
            is FieldValue -> value.applyTo(old)
            is Map<*, *> -> value.entries.associate { it.key.toString() to resolve(null, it.value) }
            else -> FirebaseFirestore.stored(value)
        }
    }
}

class DocumentSnapshot internal constructor(
    private val ref: DocumentReference,
    private val fields: Map<String, Any?>?,
) {
    val id: String get() = ref.id
    val reference: DocumentReference get() = ref
    val data: Map<String, Any?>? get() = fields

    fun exists(): Boolean = fields != null

    operator fun get(field: String): Any? =
        field.split('.').fold<String, Any?>(fields) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun getString(field: String): String? = get(field) as String?
    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()
    fun getBoolean(field: String): Boolean? = get(field) as Boolean?
    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?
    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()
    fun size(): Int = documents.size
    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(
        filter: ((DocumentSnapshot) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        limit: Long = max,
    ) = Query(firestore, path, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit)

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = FirebaseFirestore.stored(value)
        // A missing field matches a null value here; Firestore's equality to null matches only
        // fields that hold null.
        return with({ it[field] == expected })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val expected = FirebaseFirestore.stored(value)
        return with({ (it[field] as? List<*>)?.contains(expected) == true })
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query {
        val bound = FirebaseFirestore.stored(value)
        // Values of another type go through compare's fallbacks, so they can match; Firestore's
        // range filters match only values of the bound's type.
        return with({ it[field] != null && FirebaseFirestore.compare(it[field], bound) >= 0 })
    }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query {
        val bound = FirebaseFirestore.stored(value)
        return with({ it[field] != null && FirebaseFirestore.compare(it[field], bound) <= 0 })
    }

    /** As in Firestore, ordering by a field leaves out the documents that don't have it. */
    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        with({ it[field] != null }, field to direction)

    fun limit(limit: Long): Query = with(limit = limit)

    internal fun snapshot(): QuerySnapshot {
        val prefix = "$path/"
        var docs = firestore.documents.entries
            .filter { it.key.startsWith(prefix) && '/' !in it.key.substring(prefix.length) }
            .map { DocumentSnapshot(DocumentReference(firestore, it.key), it.value) }
            .filter { doc -> filters.all { it(doc) } }
        // Equal sort keys, and all documents when there is no order, stay in write order;
        // Firestore falls back to document id order.
        for ((field, direction) in orders.asReversed()) {
            val comparator = Comparator<DocumentSnapshot> { a, b -> FirebaseFirestore.compare(a[field], b[field]) }
            docs = docs.sortedWith(if (direction == Direction.ASCENDING) comparator else comparator.reversed())
        }
        return QuerySnapshot(docs.take(minOf(max, Int.MAX_VALUE.toLong()).toInt()))
    }

    /**
     * The task is already complete when returned; Firestore's completes later, after the read.
     */
    fun get(): Task<QuerySnapshot> = FirebaseFirestore.done(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen { listener.onEvent(snapshot(), null) }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    /**
     * Ids use only hex digits here; Firestore's automatic ids draw from letters and digits.
     */
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String): DocumentReference = DocumentReference(firestore, "$path/$id")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return FirebaseFirestore.done(ref)
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String): CollectionReference = CollectionReference(firestore, "$path/$name")

    internal fun snapshot() = DocumentSnapshot(this, firestore.documents[path])

    fun get(): Task<DocumentSnapshot> = FirebaseFirestore.done(snapshot())

    fun set(data: Any): Task<Void> = firestore.batch().set(this, data).commit()

    fun update(data: Map<String, Any?>): Task<Void> = firestore.batch().update(this, data).commit()

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = firestore.batch().delete(this).commit()

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen { listener.onEvent(snapshot(), null) }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path
    override fun hashCode(): Int = path.hashCode()
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Pair<String, (Map<String, Any?>?) -> Map<String, Any?>?>>()

    fun set(ref: DocumentReference, data: Any): WriteBatch {
        require(data is Map<*, *>) { "The Firestore stand-in stores maps only" }
        // A delete sentinel here just leaves the field out; Firestore refuses FieldValue.delete in
        // set unless merging.
        writes.add(ref.path to { _ ->
            LinkedHashMap<String, Any?>().also { doc -> data.forEach { (k, v) -> FieldValue.put(doc, listOf(k.toString()), v) } }
        })
        return this
    }

    /** Fails the commit when the document doesn't exist, as Firestore does. */
    fun update(ref: DocumentReference, data: Map<String, Any?>): WriteBatch {
        writes.add(ref.path to { old ->
            if (old == null) throw FirebaseFirestoreException("No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND)
            LinkedHashMap(old).also { doc -> data.forEach { (k, v) -> FieldValue.put(doc, k.split('.'), v) } }
        })
        return this
    }

    fun delete(ref: DocumentReference): WriteBatch {
        writes.add(ref.path to { _ -> null })
        return this
    }

    /** All writes land together or, when one fails, none does. */
    fun commit(): Task<Void> {
        val source = TaskCompletionSource<Void>()
        val before = LinkedHashMap(firestore.documents)
        try {
            firestore.apply(writes)
            source.setResult(null)
        } catch (e: FirebaseFirestoreException) {
            firestore.documents.clear()
            firestore.documents.putAll(before)
            source.setException(e)
        }
        return source.task
    }
}
