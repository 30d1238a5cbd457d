/*
 * Request body for a new custom list; the name-only constructor leaves privacy null and
 * description empty.
 */
package app.api

import app.model.CustomList

/** A custom list's name, privacy and description, as Trakt takes them. */
data class CreateListBody(val privacy: CustomList.Privacy?, val name: String, val description: String = "") {
    constructor(name: String) : this(null, name)
}
