/*
 * Reads a map entry with Kotlin's getValue, with no default.
 */
package maps

/** Reads a value that a map must hold: a missing key throws NoSuchElementException. */
object EmptyMaps {
    fun <K, V> getValue(map: Map<K, V>, key: K): V = map.getValue(key)
}
