/*
 * Checks two TaskDispatcher kinds: kind 0 as SerialExecutor's wrapper, which must run queued
 * commands one at a time and in order on a multi-thread pool and still move on past a command that
 * throws, and kind 1, which hands a Typeface to a Callbacks.
 */
package app.task;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import common.Callbacks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TaskDispatcher kinds 0 (SerialExecutor) and 1 (Callbacks.onTypefaceLoaded). */
@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {

    @Test
    public void serialExecutorRunsQueuedCommandsOneAfterAnotherOnAPool() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        SerialExecutor serial = new SerialExecutor(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        // busy counts commands running at once; any count above 1 is recorded in overlap, and the
        // 2 ms sleep widens the window in which an overlap could show.
        AtomicInteger busy = new AtomicInteger();
        AtomicInteger overlap = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            int n = i;
            serial.execute(() -> {
                if (busy.incrementAndGet() > 1) overlap.incrementAndGet();
                try { Thread.sleep(2); } catch (InterruptedException ignored) { }
                order.add(n);
                busy.decrementAndGet();
            });
        }
        // Waits up to 200 × 10 ms = 2 s for all 20 commands before shutting the pool down.
        for (int i = 0; i < 200 && order.size() < 20; i++) Thread.sleep(10);
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(0, overlap.get());
        for (int i = 0; i < 20; i++) assertEquals(i, (int) order.get(i));
    }

    @Test
    public void aFailingCommandStillLetsTheNextRun() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            // The handler swallows whatever reaches it, so the throw from the first command makes
            // no noise; the test only looks at whether the next command still ran.
            t.setUncaughtExceptionHandler((th, e) -> { });
            return t;
        });
        SerialExecutor serial = new SerialExecutor(pool);
        AtomicInteger ran = new AtomicInteger();
        serial.execute(() -> { throw new IllegalStateException("boom"); });
        serial.execute(ran::incrementAndGet);
        for (int i = 0; i < 200 && ran.get() == 0; i++) Thread.sleep(10);
        pool.shutdown();
        assertEquals(1, ran.get());
    }

    @Test
    public void kindOneHandsTheLoadedTypefaceToItsCallback() {
        Typeface[] got = new Typeface[1];
        Callbacks callbacks = t -> got[0] = t;
        new TaskDispatcher(callbacks, 1, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, got[0]);
    }
}
