package app.media

import app.model.TitleDetails

/** Movies, as a related-titles call returns them. */
data class MovieList(val movies: List<TitleDetails>)
