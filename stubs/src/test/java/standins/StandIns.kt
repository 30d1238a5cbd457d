// Starts the stand-in servers once for the whole test run and points the app's settings at them.
package standins

object StandIns {
    private val trakt by lazy { TraktStandIn() }

    @JvmStatic
    fun start() {
        System.setProperty("trakt.url", trakt.url)
    }
}
