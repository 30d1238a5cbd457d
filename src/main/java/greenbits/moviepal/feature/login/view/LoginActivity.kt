package greenbits.moviepal.feature.login.view

import androidx.appcompat.app.AppCompatActivity

/**
 * The sign-in screen. It is a plain screen until its own work gives it content.
 */
class LoginActivity : AppCompatActivity()
