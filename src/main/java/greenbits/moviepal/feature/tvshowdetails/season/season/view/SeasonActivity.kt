package greenbits.moviepal.feature.tvshowdetails.season.season.view

import androidx.appcompat.app.AppCompatActivity

/**
 * A season's screen. It is a plain screen until its own work gives it content.
 */
class SeasonActivity : AppCompatActivity()
