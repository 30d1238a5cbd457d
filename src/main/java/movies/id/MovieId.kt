/*
 * Wraps a movie identifier string; toString yields the bare string.
 */
package movies.id

@JvmInline
value class MovieId(val id: String) {
  override fun toString(): String = id
}
