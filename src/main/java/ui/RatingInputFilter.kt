package ui

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * Returning null keeps the edit and returning "" drops the typed text.
 */
class RatingInputFilter : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        // The first character is always accepted, even a letter.
        if (dest.isEmpty()) return null
        // The source replaces the range dstart..dend of dest. So "7" then "5" tests "75", which
        // is rejected, while "1" then "0" gives "10", which is kept.
        val courant = dest.subSequence(0, dstart).toString() +
            source.subSequence(start, end).toString() +
            dest.subSequence(dend, dest.length).toString()
        val matcher = RATING_PATTERN.matcher(courant)
        return if (!matcher.matches()) "" else null
    }

    companion object {
        /**
         * Accepts one digit with an optional dot and digit, such as "7.5" or ".", or "10" with an
         * optional dot.
         */
        private val RATING_PATTERN = Pattern.compile("[0-9]?(\\.)[0-9]?|[0-9]?(\\.)?|10(\\.)?")
    }
}
