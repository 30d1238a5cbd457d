package greenbits.moviepal.feature.tvshowdetails.tvshow.view

import androidx.appcompat.app.AppCompatActivity

/**
 * A show's screen. It is a plain screen until its own work gives it content.
 */
class ShowActivity : AppCompatActivity()
