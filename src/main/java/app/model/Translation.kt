/*
 * Holds a title's translated text for one language; EMPTY has every text field null.
 */
package app.model

data class Translation(
    val title: String?,
    val overview: String?,
    val tagline: String?,
    val language: String,
) {
    companion object {
        val EMPTY = Translation(null, null, null, "")
    }
}
