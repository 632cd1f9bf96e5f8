/*
 * Drives a TaskQueue of strings through its capacity limit and its stop. The handler records each
 * item and then blocks on a one-shot latch, so a single worker keeps hold of its first item while
 * the rest stay queued. The anonymous subclass's onDiscarded records what the queue throws away.
 * The latch is opened in the test and again in tearDown, so no worker is left waiting after a
 * test.
 */
package com.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.base.common.Retryable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ui.widget.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    /**
     * Copy-on-write lists, because the worker thread appends while the test thread reads sizes and
     * contents.
     */
    private final List<String> handled = new CopyOnWriteArrayList<>();
    private final List<String> discarded = new CopyOnWriteArrayList<>();
    /**
     * Count of one: the first countDown releases every waiting handler call, and later waits
     * return at once.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private TaskQueue<String> queue;

    @Before
    public void setUp() {
        TaskQueue.loadMessages();   // as the service does before making a queue
        Retryable<String> handler = new Retryable<String>() {
            public boolean test(String item, int code) {
                handled.add(item);
                try {
                    gate.await(10, TimeUnit.SECONDS);   // holds the worker on its first item
                } catch (InterruptedException ignored) {
                }
                return true;
            }

            public void finish() {
            }
        };
        queue = new TaskQueue<String>(handler, null, "test") {
            @Override
            public void onDiscarded(String element) {
                discarded.add(element);
            }
        };
    }

    @After
    public void tearDown() {
        // Opens the latch before stop so that a worker still waiting inside test() can return.
        gate.countDown();
        queue.stop();
        AppTestSupport.reset();
    }

    /**
     * Polls every 50 ms for at most 200 rounds, about 10 s, and returns quietly on timeout; the
     * caller's assertion then reports any shortfall.
     */
    private void waitFor(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 200 && list.size() < size; i++) Thread.sleep(50);
    }

    @Test
    public void aFullQueueRefusesItemsAndAStoppedOneDropsWhatIsLeft() throws InterruptedException {
        // Set before any worker starts, so a and b fill the queue and c is refused.
        queue.capacity = 2;
        assertTrue(queue.enqueue("a"));
        assertTrue(queue.enqueue("b"));
        assertFalse(queue.enqueue("c"));   // full

        queue.startWorkers(1);
        waitFor(handled, 1);
        assertEquals(Arrays.asList("a"), handled);   // the worker holds "a"; "b" waits
        assertTrue(queue.enqueue("c"));             // room again

        // Stopping passes the still-queued b and c to onDiscarded in queue order, and any later
        // enqueue is refused.
        queue.stop();
        assertEquals(Arrays.asList("b", "c"), discarded);
        assertFalse(queue.enqueue("d"));
        gate.countDown();
        // Once the latch opens, the item the worker held, a, also goes to onDiscarded, so
        // discarded grows to three while handled still lists a only once.
        waitFor(discarded, 3);
        assertEquals(Arrays.asList("b", "c", "a"), discarded);
        assertEquals(Arrays.asList("a"), handled);
    }
}
