/*
 * Maps the stored parent type string to its enum; fromValue gives null for unknown strings.
 */
package app.conversation

enum class ParentType(val value: String) {
    SHARED_LIST("sharedList");

    override fun toString(): String {
        return value
    }

    companion object {
        fun fromValue(str: String): ParentType? {
            return values().firstOrNull { it.value == str }
        }
    }
}
