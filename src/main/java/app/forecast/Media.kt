/*
 * Renames a movie or a show by copying it; a null title returns the same instance unchanged, and
 * any other kind of medium throws IllegalArgumentException.
 */
package app.forecast

import app.model.Medium
import app.model.Show
import app.model.TitleDetails

/** A copy of the movie or show under another title, for sorting by translated titles. */
internal fun Medium.withTitle(title: String?): Medium = when {
    title == null -> this
    // The copy keeps every other field and changes only the title.
    this is TitleDetails -> copy(title = title)
    this is Show -> copy(title = title)
    else -> unsupportedMedium(this)
}

/** Only movies and shows are listed. */
internal fun unsupportedMedium(medium: Medium): Nothing =
    throw IllegalArgumentException("Unsupported medium ${medium.javaClass.simpleName}")
