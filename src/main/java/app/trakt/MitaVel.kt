/*
 * Loads curated list references from the Firestore collection "mitaVel", resolves each one through
 * traktApiService into a CustomList in parallel, and returns them sorted by name inside a Result.
 * After the first successful read, the Firestore set stays in memory for the life of this
 * instance. A failed read is not stored, so a later call queries again. Separately, access is
 * gated by an expiry timestamp in default SharedPreferences: grantCuratedAccess writes it and
 * isAccessAllowed compares it with the current time.
 */
package app.trakt

import android.content.Context
import androidx.preference.PreferenceManager
import app.auth.TraktApiService
import app.brivaro.BrivaRoMetaData
import app.model.CustomList
import app.lorlavo.support.CrashReporter
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

open class MitaVel(
    private val firestore: FirebaseFirestore,
    private val traktApiService: TraktApiService,
    private val crashReporter: CrashReporter
) {
    companion object {
        /**
         * Used here only as the length of an access grant, not as an expiry for cachedLists.
         */
        val cacheDurationMillis = TimeUnit.MINUTES.toMillis(30L)

        private fun currentTimeMillis() = Instant.now().toEpochMilli()
    }

    /**
     * Volatile so a set written from the Firestore listener thread is seen by later callers. With
     * no lock, two overlapping first calls may both query Firestore.
     */
    @Volatile
    private var cachedLists: Set<BrivaRoMetaData>? = null // cache in memory

    /**
     * A null map, or a missing slug or userSlug, yields null, so mapNotNull skips that document.
     */
    private fun Map<*, *>?.parseBrivaRo(): BrivaRoMetaData? {
        // the documents are read field by field
        if (this == null) return null

        val slug = get("slug") as String?
        val userSlug = get("userSlug") as String?
        if (slug == null || userSlug == null) return null

        return BrivaRoMetaData(slug = slug, userSlug = userSlug)
    }

    fun grantCuratedAccess(context: Context) {
        // Example: a grant at 1,000,000 ms expires at 1,000,000 + 1,800,000 = 2,800,000 ms.
        val expiration = currentTimeMillis() + cacheDurationMillis
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("allowed_to_view_curated_lists_until_millis", expiration)
            .apply()
    }

    open suspend fun loadMitaVel(): Result<List<CustomList>> {
        // Any exception from Firestore or from the per-list fetches becomes Result.failure instead
        // of propagating.
        return try {
            Result.success(loadListDetails(fetchMitaVel()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun isAccessAllowed(context: Context): Boolean {
        val expiration = PreferenceManager.getDefaultSharedPreferences(context).getLong(
            "allowed_to_view_curated_lists_until_millis", 0L
        )
        // The default of 0 means a grant was never made, giving false. Access is still allowed at
        // the exact expiry millisecond.
        return expiration >= currentTimeMillis()
    }

    private suspend fun fetchMitaVel(): Set<BrivaRoMetaData> {
        // An empty set is cached too, so later calls return it without querying again.
        cachedLists?.let { return it }
        return suspendCoroutine { continuation ->
            firestore.collection("mitaVel")
                .get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val result = task.result
                        if (result != null) {
                            val data = result.documents.map { it.data }
                            val lists = data
                                .mapNotNull { it.parseBrivaRo() }
                                .toSet()
                            cachedLists = lists
                            continuation.resume(lists)
                            return@addOnCompleteListener
                        }
                    }
                    // Reached when the task failed or returned a null result.
                    continuation.resumeWithException(task.exception!!)
                }
        }
    }

    private suspend fun fetchTraktList(list: BrivaRoMetaData): CustomList? {
        // A null result means the list is gone. It is reported but still returned as null, so
        // loadListDetails drops it.
        return traktApiService.getList(list.slug, null).also {
            if (it == null) {
                crashReporter.report(RuntimeException(
                    "Curated List https://trakt.tv/users/${list.userSlug}/lists/${list.slug} no longer exists. Remove it from the list of Curated Lists."
                ))
            }
        }
    }

    private suspend fun loadListDetails(lists: Set<BrivaRoMetaData>): List<CustomList> {
        // Each list is fetched concurrently on IO. Inside coroutineScope, one failure cancels the
        // other fetches and propagates. The case-insensitive sort puts "apple" before "Banana".
        return coroutineScope {
            lists.map { list ->
                async(Dispatchers.IO) {
                    fetchTraktList(list)
                }
            }
                .mapNotNull { it.await() }
                .sortedWith { first, second -> String.CASE_INSENSITIVE_ORDER.compare(first.name, second.name) }
                .toList()
        }
    }
}
