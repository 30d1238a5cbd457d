package greenbits.moviepal.feature.search.discover.movies.results.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The screen of movies a discover search finds. It is a plain screen until its own work gives it content.
 */
class DiscoverMoviesResultsActivity : AppCompatActivity()
