package app.media

import app.model.TitleDetails

/** Movies, as a list call returns them. */
data class MovieItemList(val movies: List<TitleDetails>)
