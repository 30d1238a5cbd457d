// Starts the stand-in servers once for the whole test run and points the app's settings at them;
// the Firestore stand-in gets what the app's makers keep there: the Trakt lists shown as curated.
package standins

import com.google.firebase.firestore.FirebaseFirestore

object StandIns {
    private val trakt by lazy { TraktStandIn() }
    private val tmdb by lazy { TmdbStandIn() }
    private val omdb by lazy { OmdbStandIn() }
    val backend by lazy { BackendStandIn() }
    private val fanart by lazy { FanartStandIn() }

    @JvmStatic
    fun start() {
        System.setProperty("trakt.url", trakt.url)
        System.setProperty("tmdb.url", tmdb.apiUrl)
        System.setProperty("tmdb.image.url", tmdb.imageUrl)
        System.setProperty("omdb.url", omdb.url)
        System.setProperty("functions.url", backend.url)
        System.setProperty("fanart.url", fanart.url)
        FirebaseFirestore.getInstance().collection("mitaVel").document("sunday-films")
            .set(mapOf("slug" to "sunday-films", "userSlug" to "alex"))
        FirebaseFirestore.getInstance().collection("mitaVel").document("late-shows")
            .set(mapOf("slug" to "late-shows", "userSlug" to "sam"))
    }
}
