/*
 * Builds a MediaIds from a database user snapshot, taking the snapshot key as the id and the
 * remaining string fields from its map.
 */
package data.mapper

import app.model.MediaIds
import com.google.firebase.database.DataSnapshot

object UserMapper {

    fun fromSnapshot(dataSnapshot: DataSnapshot): MediaIds {
        @Suppress("UNCHECKED_CAST")
        val map = dataSnapshot.value as Map<String, Any>
        val uid = dataSnapshot.key
        val email = map["email"] as String?
        val name = map["name"] as String?
        val photoUrl = map["photoUrl"] as String?
        val slug = map["traktSlug"] as String?

        return MediaIds(
            id = uid!!,
            slug = email,
            imdbId = name,
            tmdbId = photoUrl,
            tvdbId = slug
        )
    }
}
