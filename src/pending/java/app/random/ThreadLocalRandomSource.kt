/*
 * Supplies the current thread's ThreadLocalRandom as the Random behind JavaRandomWrapper.
 */
package app.random

import app.randombase.JavaRandomWrapper
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource() : JavaRandomWrapper() {
    override fun javaRandom(): Random = ThreadLocalRandom.current()
}
