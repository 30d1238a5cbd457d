package greenbits.moviepal.feature.hiddenmovies.activity.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The hidden movies screen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class HiddenMoviesActivity : AppCompatActivity()
