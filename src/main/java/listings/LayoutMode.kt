package listings

/** How a listing shows its titles: a list of rows or a grid of posters. */
enum class LayoutMode { LIST, GRID }
