package greenbits.moviepal.feature.search.discover.shows.results

import androidx.appcompat.app.AppCompatActivity

/**
 * The screen of shows a discover search finds. It is a plain screen until its own work gives it content.
 */
class DiscoverShowsResultsActivity : AppCompatActivity()
