/*
 * Runs a bounded FIFO of elements through worker threads that hand each element to a Retryable
 * handler. enqueue first revives dead workers, then adds the element under the shared lock if
 * capacity and accept allow. Workers started by startWorkers poll one element at a time under that
 * lock, call the handler outside it, pause, and report the element through onDiscarded. stop
 * raises the stopped flag, drains what is left through onDiscarded and drops the thread
 * references; startWorkers clears the flag again. loadMessages must run before any instance is
 * built, because the constructor and the log calls use those static strings as format patterns.
 */
package com.app.util;

import com.app.base.common.Logger;
import com.app.base.common.Retryable;
import com.app.core.util.FileUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

public class TaskQueue<T> extends ListenerList {
    /**
     * Null until startWorkers and again after stop; its length fixes the worker count for later
     * restarts.
     */
    private Thread[] workers;
    /**
     * LinkedList is not synchronized, so every read or change of it goes through lock.
     */
    Queue<T> queue = new LinkedList();
    private Thread monitorThread;
    /**
     * Set by stop or by a worker once the watched process has exited; workers leave their loops
     * and enqueue rejects while it is true.
     */
    private Boolean stopped = false;
    /**
     * Maximum queued elements; enqueue returns false once size reaches it, so with 500 queued the
     * next call is refused.
     */
    public int capacity = 500;
    /**
     * When non-null, workers stop the queue as soon as this process has exited.
     */
    private Process process = null;
    private Retryable<T> handler;
    private String label;
    /**
     * Set by the first constructor that runs while it is still null; loggers passed later are
     * ignored.
     */
    public static Logger queueLogger;

    /**
     * Guards queue and the workers array; it is held during the 500 ms pauses between thread
     * starts, which also blocks enqueue.
     */
    ReentrantLock lock = new ReentrantLock();

    private static String tagName;
    private static String queueFullFormat;
    private static String rejectedFormat;
    private static String warningFormat;
    private static String errorFormat;
    private static String noThreadsFormat;
    private static String threadNameFormat;
    private static String threadStartedFormat;
    private static String stopFormat;
    private static String alreadyRunningFormat;

    /**
     * Created once by startWorkers and shared by every worker thread; restartWorkers falls back to
     * loopTask only while it is null.
     */
    private TaskQueue<T>.WorkerTask workerTask = null;
    private TaskQueue<T>.MonitorTask monitorTask = new MonitorTask();
    private TaskQueue<T>.LoopTask loopTask = null;

    // True when there is no process or it has not exited yet.
    private Boolean isProcessAlive(Process process) {
        Boolean result;
        if (process == null) {
            result = true;
        } else {
            try {
                process.exitValue();
                result = false;
            } catch (Exception ex) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A failing lookup leaves that field and the ones after it unchanged, and the error is logged
     * when queueLogger is set.
     */
    public static void loadMessages() {
        try {
            tagName = FileUtils.lookupMessage("");
            queueFullFormat = FileUtils.lookupMessage("");
            rejectedFormat = FileUtils.lookupMessage("");
            warningFormat = FileUtils.lookupMessage("");
            errorFormat = FileUtils.lookupMessage("");
            noThreadsFormat = FileUtils.lookupMessage("");
            threadNameFormat = FileUtils.lookupMessage("");
            threadStartedFormat = FileUtils.lookupMessage("");
            stopFormat = FileUtils.lookupMessage("");
            alreadyRunningFormat = FileUtils.lookupMessage("");
        } catch (Exception ex) {
            if (TaskQueue.queueLogger != null) {
                TaskQueue.queueLogger.error(TaskQueue.tagName, ex.getMessage());
            }
        }
    }

    /**
     * Filter hook for enqueue: returning false drops the element, while enqueue still reports
     * true.
     */
    public Boolean accept(T obj) {
        return true;
    }

    public TaskQueue(Retryable<T> handler, Logger logger) {
        this.handler = handler;
        if (TaskQueue.queueLogger == null) {
            TaskQueue.queueLogger = logger;
        }
        // Default label built from the calling thread's id; the three-argument constructor
        // replaces it.
        this.label = String.format(errorFormat, tagName, Thread.currentThread().getId() + "");
    }

    public TaskQueue(Retryable<T> handler, Logger logger, String label) {
        this(handler, logger);
        this.label = label;
    }

    /**
     * When workers already exists count is ignored and only null or dead slots get new threads;
     * otherwise count threads are made. Each start is followed by a 500 ms pause with the lock
     * held, so four new threads take about two seconds. Threads are named from label and a 1-based
     * index. Any exception, including an interrupted pause, is passed to dispatch and logged.
     */
    public void startWorkers(int count) {
        if (workerTask == null) { workerTask = new WorkerTask(); }
        lock.lock();
        try {
            stopped = false;
            if (workers != null) {
                for (int i = 0; i < workers.length; i++) {
                    if (workers[i] == null || (!workers[i].isAlive())) {
                        workers[i] = new Thread(workerTask, String.format(threadNameFormat,
                                label, i + 1));
                        workers[i].start();
                        if (TaskQueue.queueLogger != null) {
                            TaskQueue.queueLogger.debug(String.format(threadStartedFormat, label, i + 1));
                        }
                        Thread.sleep(500);
                    }
                }
            } else {
                workers = new Thread[count];
                for (int i = 0; i < count; i++) {
                    workers[i] = new Thread(workerTask, String.format(threadNameFormat, label,
                            i + 1));
                    workers[i].start();
                    if (TaskQueue.queueLogger != null) {
                        TaskQueue.queueLogger.debug(String.format(threadStartedFormat, label, i + 1));
                    }
                    Thread.sleep(500);
                }
            }
        } catch (Exception ex) {
            this.dispatch(ex.getMessage());
            if (TaskQueue.queueLogger != null) {
                TaskQueue.queueLogger.error(ex.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hook checked right after an element is polled; true means it is handled now.
     */
    public Boolean isReady(T obj) {
        return true;
    }

    private void processQueue() {
        while (!stopped) {
            T element = null;
            try {
                if (this.process != null) {
                    if (!this.isProcessAlive(this.process)) {
                        stopped = true;
                    }
                }
                // Only the poll happens under the lock; the handler call below runs outside it so
                // other workers can take elements meanwhile.
                lock.lock();
                if (queue.size() > 0) {
                    element = queue.poll();
                    if (!isReady(element)) {
                        Thread.sleep(1000);
                        continue;
                    }
                }
            } catch (Exception ex) {
                this.dispatch(String.format(errorFormat, label, ex.getMessage()));
                if (TaskQueue.queueLogger != null) {
                    TaskQueue.queueLogger.error(String.format(errorFormat, label, ex.getMessage()));
                }
            } finally {
                lock.unlock();
            }
            try {
                if (element != null) {
                    handler.test(element, 0);
                } else { Thread.sleep(10000); }
                Thread.sleep(1000);
            } catch (Exception ex) {
                this.dispatch(String.format(errorFormat, label, ex.getMessage()));
                if (TaskQueue.queueLogger != null) {
                    TaskQueue.queueLogger.error(String.format(errorFormat, label,
                            ex.getMessage()));
                }
            }
            // Runs even when the handler threw, and with null after an idle pass, so overrides
            // must accept null.
            this.onDiscarded(element);
        }
    }

    /**
     * Like processQueue but without pauses, and the thread returns as soon as it finds the queue
     * empty, skipping onDiscarded; a later restartWorkers can start a new thread for new work.
     */
    private void workerLoop() {
        while (!stopped) {
            T element = null;
            try {
                if (this.process != null) {
                    if (!this.isProcessAlive(this.process)) {
                        stopped = true;
                    }
                }
                lock.lock();
                try {
                    if (queue.size() > 0) {
                        element = queue.poll();
                        if (!isReady(element)) {
                            Thread.sleep(1000);
                            if (element == null) { return; }
                            continue;
                        }
                    }
                } catch (Exception ex) {
                    this.dispatch(String.format(errorFormat, label, ex.getMessage()));
                    if (TaskQueue.queueLogger != null) {
                        TaskQueue.queueLogger.error(String.format(errorFormat, label,
                                ex.getMessage()));
                    }
                } finally {
                    lock.unlock();
                }
                // The loop ends once the queue has nothing left to hand out
                if (element != null) {
                    handler.test(element, 0);
                } else { return; }
            } catch (Exception ex) {
                this.dispatch(String.format(errorFormat, label, ex.getMessage()));
                if (TaskQueue.queueLogger != null) {
                    TaskQueue.queueLogger.error(String.format(errorFormat, label, ex.getMessage()));
                }
            }
            this.onDiscarded(element);
        }
    }

    /**
     * Joins the workers in array order, stopping early once stopped is set.
     */
    private void waitForWorkers() {
        try {
            for (int i = 0; !stopped && i < workers.length; i++) {
                workers[i].join();
            }
        } catch (Exception ex) {
            this.dispatch(ex.getMessage());
            if (TaskQueue.queueLogger != null) {
                TaskQueue.queueLogger.error(ex.getMessage());
            }
        }
    }

    public void onStop() {
        // Called at the end of stop(), could be overridden
    }

    /**
     * stop also calls this for each element still queued when it runs.
     */
    public void onDiscarded(T element) {
        // Called for each element that leaves the queue, could be
        // overridden
    }

    /**
     * restartWorkers runs before the lock is taken here and may pause 500 ms per dead thread. The
     * capacity check returns false from inside try, so finally still unlocks. An exception while
     * adding is dispatched and logged, yet the method returns true.
     */
    public Boolean enqueue(T obj) {
        Boolean result = true;
        if (stopped) {
            if (TaskQueue.queueLogger != null) {
                TaskQueue.queueLogger.warn(String.format(rejectedFormat, label));
            }
            result = false;
        } else {
            this.restartWorkers();
            lock.lock();
            try {
                if (queue.size() >= capacity) {
                    if (TaskQueue.queueLogger != null) {
                        TaskQueue.queueLogger.warn(String.format(queueFullFormat, label));
                    }
                    return false;
                }
                if (accept(obj)) {
                    queue.add(obj);
                }
            } catch (Exception ex) {
                this.dispatch(ex.getMessage());
                if (TaskQueue.queueLogger != null) {
                    TaskQueue.queueLogger.error(ex.getMessage());
                }
            } finally {
                lock.unlock();
            }
        }
        return result;
    }

    /**
     * Does nothing but log when startWorkers has not run or stop cleared workers, and when stopped
     * is set; otherwise each null or dead slot gets a thread on workerTask, or on loopTask while
     * workerTask is null.
     */
    public void restartWorkers() {
        lock.lock();
        try {
            if (workers == null) {
                if (TaskQueue.queueLogger != null) {
                    TaskQueue.queueLogger.info(String.format(noThreadsFormat, label));
                }
            } else if (stopped) {
                if (TaskQueue.queueLogger != null) TaskQueue.queueLogger.warn(String.format(alreadyRunningFormat, label));
            } else {
                for (int i = 0; i < workers.length; i++) {
                    if (workers[i] == null || (!workers[i].isAlive())) {
                        if (workerTask != null) {
                            workers[i] = new Thread(workerTask, String.format(threadNameFormat,
                                label, i + 1));
                        }
                        else {
                            workers[i] = new Thread(loopTask, String.format(threadNameFormat,
                                label, i + 1));
                            
                        }
                        workers[i].start();
                        if (TaskQueue.queueLogger != null) {
                            TaskQueue.queueLogger.debug(String.format(threadStartedFormat, label,
                                i + 1));
                        }
                        Thread.sleep(500);
                    }
                }
            }
        } catch (Exception ex) {
            this.dispatch(ex.getMessage());
            if (TaskQueue.queueLogger != null) {
                TaskQueue.queueLogger.error(ex.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Threads are neither interrupted nor joined: their references are dropped and each running
     * worker ends after seeing stopped at its next loop check, which in processQueue can take
     * about 11 s. With workers already null it returns before draining the queue or calling
     * onStop. Afterwards startWorkers clears stopped and, since workers is null, creates count new
     * threads.
     */
    public void stop() {
        lock.lock();
        try {
            stopped = true;
            if (workers == null) { return; }
            while (queue.size() > 0) {
                this.onDiscarded(queue.poll());
            }
            for (int i = 0; i < workers.length; i++) {
                try {
                    if (workers[i] != null && workers[i].isAlive()) {
                        workers[i] = null;
                    }
                } catch (Exception ex) {
                    if (TaskQueue.queueLogger != null) {
                        TaskQueue.queueLogger.info(String.format(errorFormat, label, ex.getMessage()));
                    }
                }
                workers[i] = null;
            }
            workers = null;
            try {
                if (monitorThread != null && monitorThread.isAlive()) {
                    monitorThread = null;
                }
            } catch (Exception ex) {

                if (TaskQueue.queueLogger != null) {
                    TaskQueue.queueLogger.info(String.format(errorFormat, label, ex.getMessage()));
                }

            }
            monitorThread = null;
            this.onStop();
        } catch (Exception ex) {
            this.dispatch(ex.getMessage());
            if (TaskQueue.queueLogger != null) {
                TaskQueue.queueLogger.error(ex.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * One instance serves all worker threads; it holds no state of its own.
     */
    private class WorkerTask implements Runnable {
        @Override
        public void run() {
            TaskQueue.this.processQueue();
        }
    }

    private class MonitorTask implements Runnable {
        @Override
        public void run() {
            TaskQueue.this.waitForWorkers();
        }
    }

    /**
     * Delegates to workerLoop on owner, so a thread running it ends once the queue is empty.
     */
    private class LoopTask implements Runnable {
        TaskQueue owner;
        @Override
        public void run() {
            owner.workerLoop();
        }
    }

}
