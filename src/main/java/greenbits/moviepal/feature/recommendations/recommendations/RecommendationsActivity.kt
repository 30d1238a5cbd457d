package greenbits.moviepal.feature.recommendations.recommendations

import androidx.appcompat.app.AppCompatActivity

/**
 * The recommendations screen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class RecommendationsActivity : AppCompatActivity()
