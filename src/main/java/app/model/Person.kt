/*
 * Serializable person profile whose identity is its traktId; biography, dates, birthplace and
 * homepage may each be null.
 */
package app.model

import java.io.Serializable
import java.time.LocalDate

class Person (
    val name:String,
    val traktId:Int,
    val slug:String,
    val tmdbId:Int,
    val biography:String?,
    val birthday: LocalDate?,
    val death: LocalDate?,
    val birthplace:String?,
    val homepage:String?
):Serializable{
    override fun equals(other: Any?): Boolean {
        // A null other has a null class, so this returns false; only exact Person instances reach
        // the cast below.
        if (other?.javaClass != javaClass) return false

        other as Person

        return traktId == other.traktId
    }
    override fun hashCode(): Int {
        return traktId
    }

    override fun toString(): String {
        return "Person(name=$name, traktId=$traktId, slug=$slug, tmdbId=$tmdbId, biography=$biography, birthday=$birthday, death=$death, birthplace=$birthplace, homepage=$homepage)"
    }

}
