package greenbits.moviepal.feature.moviedetails.movie.view

import androidx.appcompat.app.AppCompatActivity

/**
 * A movie's screen. It is a plain screen until its own work gives it content.
 */
class MovieActivity : AppCompatActivity()
