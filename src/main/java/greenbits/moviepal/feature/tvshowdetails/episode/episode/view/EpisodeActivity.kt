package greenbits.moviepal.feature.tvshowdetails.episode.episode.view

import androidx.appcompat.app.AppCompatActivity

/**
 * An episode's screen. It is a plain screen until its own work gives it content.
 */
class EpisodeActivity : AppCompatActivity()
