package app.scheduler

import launching.Launcher
import launching.Token
import app.model.Show
import java.util.concurrent.TimeUnit

/**
 * Launches the given token through [Launcher] after a delay
 * (90 minutes by default) scheduled with [Show];
 * a pending launch can be cancelled.
 */
class DelayedLauncher @JvmOverloads constructor(
    private val runnableScheduler: Show,
    private val launcher: Launcher,
    private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {

    private val lock = Any()
    /**
     * Holds only the latest runnable per token; scheduling a token again replaces the entry, so a
     * later cancel reaches only the newest launch.
     */
    private val pending = mutableMapOf<Token, Runnable>()

    fun cancel(token: Token) {
        val runnable = synchronized(lock) {
            pending.remove(token)
        }
        // The scheduler is called outside the lock, so a slow cancel never blocks schedule or
        // other cancels.
        runnable?.let(runnableScheduler::cancel)
    }

    fun schedule(token: Token) {
        val runnable = Runnable { launch(token) }
        synchronized(lock) {
            pending[token] = runnable
            // Scheduled under the lock, so a cancel racing with this call finds the runnable only
            // once the scheduler holds it, and can take it back.
            runnableScheduler.scheduleDelayed(delayMillis, runnable)
        }
    }

    private fun launch(token: Token) {
        launcher.launch(token, 3)
    }
}
