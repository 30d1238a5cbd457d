/*
 * Holds a person and the characters they play; equality and hashing use only the person, ignoring
 * characters.
 */
package app.model

import java.io.Serializable

data class Actor(
    val characters: List<Any>,
    val person: Person
) : Serializable {

    override fun equals(other: Any?): Boolean {
        return (other as? Actor)?.person == person
    }

    override fun hashCode(): Int {
        return person.hashCode()
    }

}
