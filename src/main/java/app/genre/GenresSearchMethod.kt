/*
 * Each entry's key is its stored string, and fromKey maps a key back to its entry, returning null
 * for a null or unknown key.
 */
package app.genre

/**
 * How a search matches the chosen genres: titles with any of them, or only titles with all of them.
 */
enum class GenresSearchMethod(val key: String) {
    ANY_OF("any_of"),
    ALL_OF("all_of");

    companion object {
        @JvmStatic
        fun fromKey(key: String?): GenresSearchMethod? = entries.firstOrNull { it.key == key }
    }
}
