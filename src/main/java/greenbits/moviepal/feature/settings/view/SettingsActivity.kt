package greenbits.moviepal.feature.settings.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The settings screen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class SettingsActivity : AppCompatActivity()
