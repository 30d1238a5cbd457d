package app.media

import app.model.CustomList

/** Custom lists, as a list call returns them. */
data class CustomLists(val lists: List<CustomList>)
