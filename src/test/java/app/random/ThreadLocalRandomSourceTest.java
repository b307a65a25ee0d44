/*
 * Checks that impl() gives ThreadLocalRandom.current() of whichever thread calls it. It checks
 * once on a second thread, whose answer comes back through an AtomicBoolean after join, and once
 * on the test thread.
 */
package app.random;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ThreadLocalRandomSourceTest {

    @Test
    public void givesTheCallingThreadsOwnRandom() throws InterruptedException {
        final ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        final AtomicBoolean own = new AtomicBoolean();
        final Thread other = new Thread(() -> own.set(source.impl() == ThreadLocalRandom.current()));
        other.start();
        other.join();
        assertTrue(own.get() && source.impl() == ThreadLocalRandom.current());
    }
}
