package greenbits.moviepal.feature.tvshowdetails.tvshow.view

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.model.Show
import greenbits.moviepal.R
import tvshow.seasons.SeasonsFragment

/**
 * A show's screen: its title and its seasons with the user's progress in each, from which a season
 * is marked seen at a date or opened.
 */
class ShowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show)
        val show = intent.getSerializableExtra("show") as Show
        findViewById<TextView>(R.id.show_screen_title).text = show.title
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.show_container, SeasonsFragment.newInstance(show)).commit()
        }
    }
}
