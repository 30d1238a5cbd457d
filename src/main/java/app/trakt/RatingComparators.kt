/*
 * Orders TraktUser values by name, ignoring case, through one shared Comparator instance.
 */
package app.trakt

import app.model.TraktUser

object RatingComparators {

    val comparator = Comparator<TraktUser> { a, b -> compareByImdbId(a, b) }

    private fun compareByImdbId(a: TraktUser, b: TraktUser): kotlin.Int {
        val nameA = a.name.orEmpty()
        val nameB = b.name.orEmpty()
        nameA.compareTo(nameB)
        // A null name sorts before any non-null name, and two nulls are equal; for example, null
        // against "bob" gives -1.
        return when {
            a.name == null && b.name == null -> 0
            a.name == null && b.name != null -> -1
            a.name != null && b.name == null -> 1
            else -> String.CASE_INSENSITIVE_ORDER.compare(nameA, nameB)
        }
    }

}
