/*
 * Presents an array of enum constants as a read-only List whose lookups use each constant's
 * ordinal as its position, so no scan is needed.
 */
package enums

import java.io.Serializable

internal class EnumEntryList<E : Enum<E>>(
    private val entries: Array<E>
) : AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int
        get() = entries.size

    override fun contains(element: E): Boolean =
        entries.getOrNull(element.ordinal) === element

    override fun get(index: Int): E {
        checkElementIndex(index, entries.size) // otherwise, exception would be 'ArrayIndexOutOfBoundsException' as on JVM
        return entries[index]
    }

    /**
     * Checks only the slot at the element's ordinal, by identity; e.g. entries [A, B, C] give
     * indexOf(B) = 1, and a constant not stored at its ordinal gives -1.
     */
    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        if (entries.getOrNull(ordinal) === element)
            return ordinal
        return -1
    }

    override fun lastIndexOf(element: E): Int =
        indexOf(element)

    private fun checkElementIndex(index: Int, size: Int) {
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException("index: $index, size: $size")
        }
    }
}
