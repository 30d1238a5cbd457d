/*
 * Callbacks that a presenter drives on the discover-movies form.
 */
package discover

import genre.GenreItem

/**
 * What DiscoverMoviesPresenter shows on the discover-movies form.
 */
interface DiscoverMoviesView {
    fun showContent()
    fun showLoading()
    fun setExcludeHiddenChecked(checked: Boolean)
    fun hideEmptyView()
    fun showEmptyView()
    fun onTraktLoginRequired()
    fun showGenresSummary(selectedGenres: Collection<@JvmSuppressWildcards GenreItem>)
    fun checkGenre(genre: GenreItem)
    fun uncheckGenre(genre: GenreItem)
}
