package greenbits.moviepal.feature.curated_lists.activity.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The curated lists screen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class CuratedListsActivity : AppCompatActivity()
