package greenbits.moviepal.feature.traktuserprofile.view

import androidx.appcompat.app.AppCompatActivity

/**
 * A Trakt user's profile screen, opened from the main screen.
 * It is a plain screen until its own work gives it content.
 */
class UserProfileActivity : AppCompatActivity()
