/*
 * Applies the saved night-mode theme, builds evening reminder windows from dates and run times,
 * resets cached repository state, and turns two-letter country codes into flag emoji.
 * createReminderForDate feeds into createReminder, which decides whether a reminder exists at all.
 */
package app.lorlavo.support

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import app.di.ServiceLocator
import greenbits.moviepal.R
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object AppUtils {
    @JvmStatic
    @JvmOverloads
    fun applyTheme(
        context: Context,
        themeKey: String = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.pref_theme),
                context.getString(R.string.default_theme))!!
    ) {
        // A key that matches none of the three theme strings leaves the current night mode
        // unchanged.
        when (themeKey) {
            context.getString(R.string.pref_theme_system) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            context.getString(R.string.pref_theme_light) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            context.getString(R.string.pref_theme_dark) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    /**
     * Throws NullPointerException when given null.
     */
    @JvmStatic
    fun <T : Any?> requireNonNull(applicationContext: T?): T = applicationContext!!

    @JvmStatic
    fun createReminderForDate(date: LocalDate?, runTimeMin: Int?): Pair<ZonedDateTime, ZonedDateTime>? {
        val reminderDateTime = date?.let {
            // Reminders for a date start at 19:00 in the device's default zone; a null date yields
            // no reminder.
            ZonedDateTime.of(LocalDateTime.of(it, LocalTime.of(19, 0)),
                    ZoneId.systemDefault())
        }
        return createReminder(reminderDateTime, runTimeMin)
    }

    @JvmStatic
    fun createReminder(reminderDate: ZonedDateTime?, runTimeMin: Int?): Pair<ZonedDateTime, ZonedDateTime>? {
        // There is no reminder when the start is missing or is not strictly in the future.
        return if (reminderDate != null && ZonedDateTime.now().isBefore(reminderDate)) {
            val minutesRounded = runTimeMin?.let {
                // Run time rounds up to a multiple of 30 minutes, so 95 becomes 120 and 90 stays
                // 90; a null run time gives 2 hours.
                if (it%30 > 0) (it / 30 + 1) * 30 else it / 30 * 30
                } ?: 2 * 60 /*default 2 hours*/
            reminderDate to reminderDate.plusMinutes(minutesRounded.toLong())
        } else null
    }

    @JvmStatic
    fun resetSingletons() {
        val sl = ServiceLocator
        sl.friendRepository.clear()
        sl.showRepository.clear()
        sl.profileRepository.clear()
        sl.notificationRepository.invalidateCache()
    }

    @JvmStatic
    fun countryCodeToFlag(countryCode: String): String {
        countryCode.substring(0, 1).toByteArray(Charsets.UTF_8)
        // shifts each ASCII letter to its regional indicator symbol
        val firstLetter = countryCode[0].code - 0x41 + 0x1F1E6
        val secondLetter = countryCode[1].code - 0x41 + 0x1F1E6
        return String(intArrayOf(firstLetter, secondLetter), 0, 2)
    }
}
