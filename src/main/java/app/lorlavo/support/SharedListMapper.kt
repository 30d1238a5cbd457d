/*
 * Turns Firestore snapshots into a SharedList and its items, converting member ids, admin ids and
 * timestamps into model types. The class and its public methods are open so they can be
 * overridden.
 */
package app.lorlavo.support

import app.model.SharedList
import app.model.SharedList.Item as SharedListItem
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import movies.id.ItemRef
import movies.id.NetflixMovieId
import app.firestore.fields.FieldName

open class SharedListMapper {
    open fun parseSharedList(snapshot: DocumentSnapshot): SharedList? {
        // A missing document gives null. In an existing document, a missing or wrongly typed name,
        // conversation id, members or admins field throws, while createdOn may be absent.
        if (snapshot.exists()) {
            return SharedList(
                id = snapshot.id,
                name = snapshot[FieldName.NAME.key] as String,
                createdOn = (snapshot[FieldName.CREATED_ON.key
                ] as Timestamp?)?.toZonedDateTime(),
                conversationId = snapshot[FieldName.CONVERSATION_ID.key] as String,
                members = (snapshot[FieldName.MEMBERS.key] as List<String>).map { NetflixMovieId(it) },
                admins = (snapshot[FieldName.ADMINS.key] as List<String>).map { NetflixMovieId(it) }
            )
        }
        return null
    }

    open fun parseListItems(itemSnapshots: List<DocumentSnapshot>): List<SharedListItem> {
        // Items whose type is not "movie" are dropped from the result.
        return itemSnapshots.mapNotNull { item -> parseListItem(item) }
    }

    private fun parseListItem(item: DocumentSnapshot): SharedListItem? {
        // A missing itemType throws instead of skipping the item.
        val itemType = item["itemType"] as String
        return when (itemType) {
            "movie" -> {
                // traktId is stored either as a number or as a map holding the number under "id"
                val traktId = item["traktId"].let {
                    // A map without an "id" entry throws NoSuchElementException, and the Long is
                    // narrowed to Int.
                    if (it is Long)
                        ItemRef.Trakt(it.toInt())
                    else
                        ItemRef.Trakt((it as Map<String, Long>).getValue("id").toInt())
                }
                val addedOn = (item["addedOn"] as Timestamp?)?.toZonedDateTime()
                val addedBy = item["addedBy"] as String
                SharedListItem(traktId, NetflixMovieId(addedBy), addedOn)
            }
            else -> null
        }
    }
}
