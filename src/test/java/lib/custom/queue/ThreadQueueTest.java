/*
 * Checks that a ThreadQueue built with 3 runs every runnable given to addRunnableInNewThread while
 * four threads each add 500 at once, counting runs in one shared AtomicInteger.
 */
package lib.custom.queue;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadQueueTest {
    @Test
    public void runnablesAddedFromSeveralThreadsAllRun() throws Exception {
        ThreadQueue queue = new ThreadQueue(3);
        AtomicInteger done = new AtomicInteger();
        List<Thread> adders = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            adders.add(new Thread(() -> {
                for (int i = 0; i < 500; i++) {
                    queue.addRunnableInNewThread(done::incrementAndGet);
                }
            }));
        }
        adders.forEach(Thread::start);
        for (Thread adder : adders) {
            adder.join();
        }
        // Polls up to ten seconds for all 2000 runs, then waits 100 ms more so that a surplus run
        // would also fail the assert.
        long end = System.currentTimeMillis() + 10000;
        while (done.get() < 2000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(2000, done.get());
    }
}
