/*
 * Inline wrapper around a string whose toString returns that string unchanged.
 */
package app.model

import java.io.Serializable

@JvmInline
internal value class StringValue(val name:String):Serializable {
    override fun toString(): String {
        return name
    }
}
