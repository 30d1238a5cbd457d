package greenbits.moviepal.feature.search.simple.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The search screen. It is a plain screen until its own work gives it content.
 */
class SimpleSearchActivity : AppCompatActivity()
