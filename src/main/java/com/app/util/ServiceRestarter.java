/*
 * Restarts a service through a TaskQueue with one worker that calls test for each queued service.
 * test runs the optional callback, then restart sends an intent to the service's own class with
 * what "0" and enqueues the same service again for the next pass, sleeping one delay after each
 * start. finish stops the queue. The first restart waits three delays before sending its intent.
 */
package com.app.util;

import android.app.Service;
import android.content.Intent;

import com.app.base.common.Command;
import com.app.base.common.Logger;
import com.app.base.common.Retryable;
import com.app.core.util.FileUtils;

public class ServiceRestarter<T extends Service> implements Retryable<T> {
    private TaskQueue<T> retryer = null;

    private boolean firstRun = true;

    public static Logger logger = null;

    private static String  logTag;

    private int delayMs = 5000;
            
    private Command callback = null;
    
    public static void initLogTag() {
        logTag = FileUtils.lookupMessage("");
    }
    
    private boolean restart(T service, int retries) {
        try {
            // With a delay of 5000 ms, the first start comes after 15 s and later passes about 5 s
            // apart.
            if (firstRun) {
                Thread.sleep(delayMs);
                Thread.sleep(delayMs);
                Thread.sleep(delayMs);

                firstRun = false;
            }

            Intent intent = new Intent(service, service.getClass());
            intent.putExtra("what", "0");
            intent.putExtra("arg", "arg");

            service.startService(intent);

            attach(service);

            Thread.sleep(delayMs);
        } catch (Exception e) {
            logger.error(logTag, e.getMessage());
        }

        return true;
    }
    
    /**
     * The queue is built and started before the first attach, so the initial service goes to a
     * running worker. logger and logTag are passed to the queue here, so they must already be set.
     */
    public ServiceRestarter(T initService, int delayMilliseconds, Command restartCallback) {
        callback = restartCallback;
        
        delayMs = delayMilliseconds;
        
        retryer = new TaskQueue<T>(this, logger, logTag);

        retryer.startWorkers(1);

        attach(initService);
    }

    public void finish() {
        retryer.stop();
    }

    public void attach(T service) {
        retryer.enqueue(service);
    }

    /**
     * A callback failure is logged and does not block the restart; the result is always true,
     * because restart always returns true.
     */
    public boolean test(T data, int retries) {
        try {
            if (callback != null)
                callback.execute();
        } catch (Exception e) {
            logger.error(logTag, e.getMessage());
        }

        return restart(data, retries);
    }
}
