package greenbits.moviepal.feature.history.history

import androidx.appcompat.app.AppCompatActivity

/**
 * The screen of movies seen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class HistoryActivity : AppCompatActivity()
