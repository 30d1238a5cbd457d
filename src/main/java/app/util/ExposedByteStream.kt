/*
 * Exposes the internal buffer without copying it; only the first size() bytes are valid.
 */
package app.util

import java.io.ByteArrayOutputStream

internal class ExposedByteStream(size: Int) : ByteArrayOutputStream(size) {

    val buffer: ByteArray
        get() = buf
}
