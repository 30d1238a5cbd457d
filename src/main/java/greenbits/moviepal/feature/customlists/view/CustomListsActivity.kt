package greenbits.moviepal.feature.customlists.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The user's custom lists screen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class CustomListsActivity : AppCompatActivity()
