/*
 * Serializes one value through the inherited serializer into sinks derived from fileSystem and
 * path, after ensureOpen, closing both sinks through use.
 */
package app.io

import Ka.L_2
import Ka.S_2
import Ka.k_2
import e0.A_2

class FileWriter(
        fileSystem: k_2,
        path: S_2,
        serializer: Serializer
) : BaseFileWriter(fileSystem, path, serializer), A_2
{
    override suspend fun e(value: Any?)
    {
        ensureOpen()
        fileSystem.j(path).use { fileSink ->
            L_2.c(fileSink.M()).use { bufferedSink ->
                serializer.write(value, bufferedSink)
                fileSink.flush()
            }
        }
    }
}
