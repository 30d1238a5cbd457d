/*
 * Value class around an Int.
 */
package app.media

/** The highest number in a list, such as a show's last season. */
@JvmInline
value class MaxNumber(val value: Int) {
    companion object {
        /**
         * of does not call validate, so a negative value wraps as is.
         */
        fun of(value: Int) = MaxNumber(value)

        /** Numbers start at 0 (specials), so a negative one can't be right. */
        fun validate(value: Int): Int {
            // validate(-1) throws IllegalArgumentException "Negative number: -1"; 0 passes.
            require(value >= 0) { "Negative number: $value" }
            return value
        }
    }
}
