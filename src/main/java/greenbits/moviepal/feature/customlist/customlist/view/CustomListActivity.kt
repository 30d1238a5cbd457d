package greenbits.moviepal.feature.customlist.customlist.view

import androidx.appcompat.app.AppCompatActivity

/**
 * A custom list's screen. It is a plain screen until its own work gives it content.
 */
class CustomListActivity : AppCompatActivity()
