package greenbits.moviepal.feature.person_details.view

import androidx.appcompat.app.AppCompatActivity

/**
 * A person's screen. It is a plain screen until its own work gives it content.
 */
class PersonDetailsActivity : AppCompatActivity()
