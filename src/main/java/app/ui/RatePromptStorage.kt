/*
 * Keeps the launch dates in private SharedPreferences as a set of ISO date strings that
 * LocalDate.toString writes and LocalDate.parse reads back.
 */
package app.ui

import android.content.Context
import java.time.LocalDate
import java.util.TreeSet

object RatePromptStorage {
    private const val FILE_NAME = "rate_prompt"
    private const val KEY_LAUNCHES = "app_launches"

    /**
     * A missing key gives an empty set and so a state with no dates; the TreeSet keeps the dates
     * in order.
     */
    @JvmStatic
    fun loadState(context: Context): RatePromptState =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_LAUNCHES, emptySet())!!
            .map(LocalDate::parse)
            .toCollection(TreeSet())
            .let(::RatePromptState)

    @JvmStatic
    fun saveState(state: RatePromptState, context: Context) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_LAUNCHES, state.dates.map(LocalDate::toString).toCollection(TreeSet()))
            .apply()
    }
}
