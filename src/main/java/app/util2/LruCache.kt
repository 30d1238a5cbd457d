/*
 * Wraps an access-ordered LinkedHashMap, so entries() iterates from least to most recently used.
 */
package app.util2

import java.util.LinkedHashMap

@Suppress("ConvertSecondaryConstructorToPrimary")
class LruCache {

  private val map: MutableMap<Any, Any>

  @Suppress("unused")
  constructor(
    initialCapacity: Int,
    loadFactor: Float,
  ) : super() {
    // Access order keeps the least recently used entries first.
    map = LinkedHashMap<Any, Any>(
      initialCapacity,
      loadFactor,
      true,
    )
  }

  /**
   * A hit counts as an access and moves the entry to the end; a put on an existing key does the
   * same.
   */
  operator fun get(key: Any): Any? = map.get(key)
  fun entries(): MutableSet<MutableMap.MutableEntry<Any, Any>> = map.entries
  val isEmpty: Boolean get() = map.isEmpty()
  fun put(key: Any, value: Any): Any? = map.put(key, value)
  fun remove(key: Any): Any? = map.remove(key)
}
