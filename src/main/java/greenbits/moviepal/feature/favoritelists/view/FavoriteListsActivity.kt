package greenbits.moviepal.feature.favoritelists.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The favourite lists screen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class FavoriteListsActivity : AppCompatActivity()
