package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import y7.a_2

class ThreadLocalRandomSource : a_2() {
    override fun a(): Random {
        // Returns the calling thread's own instance; never pass it to another thread.
        return ThreadLocalRandom.current()
    }
}
