/*
 * Serializable pair of cast and director lists, compared and hashed as a whole.
 */
package app.model

import java.io.Serializable

class People(
    val cast:List<Actor>,
    val directors:List<Person>
):Serializable{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is People) return false

        // List equality depends on order, so the same people in another order are unequal;
        // directors match one by one through Person.equals, which checks traktId only.
        if (cast != other.cast) return false
        if (directors != other.directors) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cast.hashCode()
        result = 31 * result + directors.hashCode()
        return result
    }

    override fun toString(): String {
        return "People(cast=$cast, directors=$directors)"
    }
}
