package app.auth

import app.model.CustomList
import app.model.Movie

/** A movie to put in one of the user's lists, named by slug and name. */
data class UserListAction(val listSlug: String, val listName: String, val privacy: CustomList.Privacy?, val movie: Movie)
