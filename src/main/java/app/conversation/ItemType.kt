/*
 * Maps stored item type strings to enum entries; fromValue returns null for null or unknown input.
 */
package app.conversation

enum class ItemType(val value: String) {
    MOVIE("movie");

    override fun toString(): String {
        return value
    }

    companion object {
        fun fromValue(value: String?): ItemType? {
            return values().firstOrNull { it.value == value }
        }
    }
}
