/*
 * Builds an event's attendance link, URL-encoding the id so characters like '/' or '?' can't break
 * the path.
 */
package greenbits.moviepal.util

import java.net.URLEncoder

object WebUtils {
    /** The web page where others join the event. */
    @JvmStatic
    fun generateUrlToAttendEvent(eventId: String): String =
        "https://events.example/attend/" + URLEncoder.encode(eventId, "utf-8")
}
