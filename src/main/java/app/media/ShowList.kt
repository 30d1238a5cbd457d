package app.media

import app.model.Show

/** Shows, as a list call returns them. */
data class ShowList(val shows: List<Show>)
