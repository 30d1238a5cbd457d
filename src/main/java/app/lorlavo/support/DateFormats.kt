/*
 * Provides a locale-aware medium date formatter and a time formatter that uses 24-hour "HH:mm" or
 * 12-hour "hh:mm a", defaulting to the device's 24-hour setting.
 */
package app.lorlavo.support

import android.content.Context
import android.text.format.DateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object DateFormats {
    @JvmStatic
    fun mediumDateFormatter(): DateTimeFormatter {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }

    @JvmStatic
    @JvmOverloads
    fun timeFormatter(context: Context, is24Hour: Boolean = DateFormat.is24HourFormat(context)): DateTimeFormatter {
        return DateTimeFormatter.ofPattern(if (is24Hour) "HH:mm" else "hh:mm a")
    }
}
