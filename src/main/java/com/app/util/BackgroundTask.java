/*
 * Runs a Worker's test once on a new named thread and lets other threads poll until it completes.
 * A volatile state is 0 before the first start, becomes 1 when start is called, and becomes 2
 * after the work ends. start launches the thread, run passes control to runWork, and await sleeps
 * in one-second steps until state reaches 2 or its timeout in seconds runs out.
 */
package com.app.util;

import com.app.base.common.Logger;
import com.app.base.common.Runner;
import com.app.base.common.Worker;

public class BackgroundTask<T> implements Runner {

    /**
     * Volatile so that await, running on another thread, sees the worker thread's final write of
     * 2.
     */
    private volatile int state = 0;

    private int pollIntervalMs = 1000;

    /**
     * start resets this to false; while it is false, the waits in await end only when state
     * reaches 2 or the timeout runs out.
     */
    private boolean ready = false;

    private T argument;

    public static Logger logger = null;

    public static String threadName = "AsyncTask";

    private Worker<T> worker;

    private Thread thread;

    /**
     * State is set to 2 in finally, so waiters are released even when the worker throws; the
     * exception message goes to the static logger.
     */
    private void runWork() {
        try {
            state = 1;
            worker.test(argument, 0);
        } catch (Exception e) {
            logger.error(threadName, e.getMessage());
        } finally {
            state = 2;
        }
    }

    public BackgroundTask(Worker<T> asyncWorker) {
        worker = asyncWorker;
    }

    /**
     * A negative timeout is an instant check, zero waits with no limit, and a positive value waits
     * up to that many poll intervals. For example, await(1) on a running task sleeps 1000 ms once
     * and then returns whether state is 2.
     */
    public boolean await(int timeoutSeconds) {
        boolean result = true;

        try {
            if (timeoutSeconds < 0) {
                result = (state == 2);
            } else {

                // With no limit, it first waits for the task to leave state 0.
                while (state == 0 && timeoutSeconds == 0) {
                    Thread.sleep(pollIntervalMs);
                }

                if (timeoutSeconds == 0) {
                    while (!ready && (state != 2)) {
                        Thread.sleep(pollIntervalMs);
                    }

                    result = (state == 2);
                } else {

                    while (!ready && timeoutSeconds > 0 && (state != 2)) {
                        Thread.sleep(pollIntervalMs);
                        timeoutSeconds--;
                    }

                    result = (state == 2);
                }
            }
        } catch (Exception e) {
            // An interrupt or any other exception is logged, and the wait reports false.
            while (true) {
                logger.error(threadName, e.getMessage());
                try {
                    result = false;
                    break;
                } catch (Exception ee) {
                    e = ee;
                }
            }
        }

        return result;
    }

    /**
     * Refuses only while state is 1; a finished task (state 2) can be started again with a new
     * argument on a new thread.
     */
    public boolean start(T data) {
        boolean result = false;

        if (state != 1) {
            ready = false;
            argument = data;
            // Setting state to 1 before the thread starts makes await callers see the task as
            // running at once, and it blocks a second start.
            state = 1;

            thread = new Thread(this, threadName);
            thread.start();

            result = true;
        }

        return result;
    }

    public void run() {
        runWork();
    }

}
