package app.util

import java.io.File

/** Part of the file name before the last dot, or empty when the name has no dot. */
fun File.getNameWithoutExtension(): String = name.substringBeforeLast('.', missingDelimiterValue = "")
