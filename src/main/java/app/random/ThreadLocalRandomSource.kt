/*
 * Supplies RandomSource with the calling thread's own Random generator.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import runtime.RandomSource

class ThreadLocalRandomSource : RandomSource() {
    override fun impl(): Random {
        // Fetched per call, since each thread has its own instance.
        return ThreadLocalRandom.current()
    }
}
