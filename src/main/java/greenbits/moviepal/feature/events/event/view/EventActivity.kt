/*
 * Loads one event by the id in the MOVIE_EVENT_ID extra and writes its title and local start date
 * and time into one text view. If the repository has no such event, a generic error text is shown
 * instead. The load runs in lifecycleScope, so it ends with the activity.
 */
package greenbits.moviepal.feature.events.event.view

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.lorlavo.support.DateFormats
import greenbits.moviepal.R
import greenbits.moviepal.conf.Conf
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

/** An event: its title and when it starts. */
class EventActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        setContentView(text)
        lifecycleScope.launch {
            // The caller must set the id extra; if it is missing, this throws.
            val event = Conf.getEventsRepository().getEvent(intent.getStringExtra(MOVIE_EVENT_ID)!!)
            text.text = if (event == null) getString(R.string.error_something_bad) else {
                // startMillis is read as epoch milliseconds and shown in the device's current time
                // zone.
                val start = Instant.ofEpochMilli(event.startMillis).atZone(ZoneId.systemDefault())
                "${event.title}\n${DateFormats.mediumDateFormatter().format(start)} ${DateFormats.timeFormatter(this@EventActivity).format(start)}"
            }
        }
    }

    companion object {
        const val MOVIE_EVENT_ID = "movie_event_id"
    }
}
