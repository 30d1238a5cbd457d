/*
 * Loads user entries from the Realtime Database "users" node and passes them to a ListCallback.
 * When ids are given, one single-value read is issued per id. A shared countdown then reports the
 * outcome once every read has answered. With no ids, one separate read is made instead. Successful
 * results are sorted so that entries with an imdbId come first.
 */
package users

import app.model.MediaIds
import app.lorlavo.support.ListCallback
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import data.mapper.UserMapper

class UserFetcher {
    fun fetchUsers(
        database: FirebaseDatabase,
        userIds: List<String>,
        listener: ListCallback<List<MediaIds>>
    ) {
        if (userIds.isNotEmpty()) {
            fetchUsersById(database, userIds, listener)
        } else {
            fetchAllUsers(database, listener)
        }
    }

    private fun fetchAllUsers(
        database: FirebaseDatabase,
        listener: ListCallback<List<MediaIds>>
    ) {
        database.getReference("users")
            .child("___")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    listener.onSuccess(emptyList())
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    listener.onError(databaseError.toException())
                }
            })
    }

    private fun fetchUsersById(
        database: FirebaseDatabase,
        userIds: List<String>,
        listener: ListCallback<List<MediaIds>>
    ) {
        // Counts the reads still outstanding; each callback lowers it exactly once through finish,
        // so with 3 ids the report fires on the third answer.
        var remaining = userIds.size
        var error: DatabaseError? = null
        val users = mutableListOf<MediaIds>()

        // Reports the result once every requested user has answered.
        fun finish() {
            remaining--
            if (remaining == 0) {
                // If any read was cancelled, only the last recorded error is reported, and users
                // loaded by the other reads are discarded.
                error?.let {
                    listener.onError(it.toException())
                } ?: run {
                    sortUsers(users)
                    listener.onSuccess(users)
                }
            }
        }

        userIds.forEach { userId ->
            database.getReference("users").child(userId).orderByKey()
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        (dataSnapshot.value as Map<*, *>?)?.let {
                            users.add(UserMapper.fromSnapshot(dataSnapshot))
                        }
                        finish()
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        error = databaseError
                        finish()
                    }
                })
        }
    }

    private fun sortUsers(users: MutableList<MediaIds>) {
        users.sortWith(Comparator { o1: MediaIds?, o2: MediaIds? -> this.compareUsers(o1, o2) })
    }

    /**
     * Orders entries that have an imdbId case-insensitively, ahead of entries without one; entries
     * without one compare equal and keep their order, e.g. "tt2", null, "TT1" sorts to "TT1",
     * "tt2", null.
     */
    private fun compareUsers(o1: MediaIds?, o2: MediaIds?): Int {
        if (o1?.imdbId != null && o2?.imdbId != null) {
            return String.CASE_INSENSITIVE_ORDER
                .compare(o1.imdbId, o2.imdbId)
        } else if (o1?.imdbId != null) {
            return -1
        } else if (o2?.imdbId != null) {
            return 1
        }
        return 0
    }
}
