/*
 * Handles messages for a service on a Looper thread. Codes 0 and 3 go to overridable start and
 * stop hooks, 2 logs the message's argument, and 4 starts a file operation chosen by a kind code
 * in the message's Bundle. Each file operation uses two BackgroundTasks: a worker that calls a
 * FileUtils routine with a shared StringBuilder, and a completion task that polls the worker once
 * per second, broadcasting progress and then finish events through the service. The constructor
 * passes the shared logger to the other helper classes before it builds the file store.
 */
package com.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.app.base.common.Logger;
import com.app.base.common.StringCallback;
import com.app.base.common.ViewConstants;
import com.app.base.common.Worker;
import com.app.db.AppDatabase;
import com.app.core.util.FileUtils;
import com.player.storage.PlayListStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceHandler extends Handler {
    /**
     * Sends the broadcasts and is passed to the file store's constructor.
     */
    protected Service service = null;

    protected PlayListStore fileStore = null;

    public static Logger logger = null;

    /**
     * The index worker reads this field when it runs, not when it is created.
     */
    private StringCallback pathCallback = null;

    /**
     * Current worker task and its Worker; each completion worker clears both when the work it
     * watches ends.
     */
    private BackgroundTask workTask = null;

    private Worker workWorker = null;

    /**
     * Task that polls the worker and sends broadcasts; each new operation replaces it.
     */
    private BackgroundTask completionTask = null;

    private Worker completionWorker = null;

    /**
     * Queued broadcasts, each a map with kind, what and arg keys; initLibraries creates the list
     * and flushPending sends and clears it.
     */
    protected List<Map<String, String>> pendingEvents;

    public static String logTag = null;

    /**
     * Empty hooks for subclasses: onStart runs for message 0 and onStop for message 3.
     */
    protected void onStart(Message msg) {
    }

    protected void onStop(Message msg) {
    }

    /**
     * Reads the "arg" string from a Bundle in msg.obj. It returns null when the message or its obj
     * is null; an obj that is not a Bundle throws ClassCastException.
     */
    protected static String getMessageArg(Message msg) {
        String arg = null;

        if (msg != null && msg.obj != null) {
            Bundle bundle = (Bundle) msg.obj;
            arg = bundle.getString("arg");
        }

        return arg;
    }

    /**
     * Replaces msg.obj with a new Bundle holding arg under the key that getMessageArg reads.
     */
    protected static void setMessageArg(Message msg, String arg) {
        Bundle data = new Bundle();
        data.putCharSequence("arg", arg);

        msg.obj = data;
    }

    /**
     * Identity encoding applied to every broadcast arg; decodeArg is its counterpart for incoming
     * arguments.
     */
    public static String encodeArg(String arg) {
        return arg;
    }

    public static String decodeArg(String arg) {
        return arg;
    }

    /**
     * Must run before fileStore is built. It hands the static logger to ListenerList, TaskQueue,
     * PlayListStore, AppDatabase and ServiceRestarter, loads the TaskQueue messages and sets the
     * log tags. An exception is logged and leaves the later steps undone, including the creation
     * of pendingEvents.
     */
    private void initLibraries() {
        try {
            
            logTag = FileUtils.lookupMessage("");

            // The static logger must already be assigned when the handler is constructed, because
            // these copies are taken only here.
            ListenerList.logger = logger;
            TaskQueue.queueLogger = logger;
            
            PlayListStore.logger = logger;
            
            AppDatabase.logger = logger;

            
            TaskQueue.loadMessages();
            
            ListenerList.initLogTag();
            
            ServiceRestarter.logger = logger;
            
            ServiceRestarter.initLogTag();
            
            pendingEvents = new ArrayList<>();
            
        } catch (Exception e) {
            logException(e);
        }
        
    }

    /**
     * Reads kind, from and to from the Bundle in msg.obj. Kinds 0, 1, 2, 4 and 5 start copy, move,
     * delete, zip and unzip, 3 starts indexing, 99 sets the shared cancel flag, and any other kind
     * does nothing.
     */
    private void handleTaskMessage(Message msg) {
        try {
            Bundle data = (Bundle) msg.obj;
            int typeCode = data.getInt("kind");
            // to is passed as the second path only to copy and move; delete, zip and unzip use
            // only from.
            final String from = data.getString("from"), //
                to = data.getString(""), //
                message = String.format("", from, typeCode, to);

            logDebug(message);

            // One instance is given both to the FileUtils routine, as its output buffer, and to
            // the completion task, which reads it.
            final StringBuilder output = new StringBuilder();

            switch (typeCode) {
            case 0:
                // Clears the cancel flag first, so an earlier kind 99 does not stop this copy.
                workWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        FileUtils.cancelled = false;

                        FileUtils.copyFile(from, to, false, out);

                        return true;
                    }
                };

                // Kept in a final local so the completion worker polls this task even after
                // workTask is replaced.
                final BackgroundTask copyTask = workTask = new BackgroundTask(workWorker);
                copyTask.start(output);

                // Loops while await(1) returns false, broadcasting the buffer's full content as
                // what 5 about once per second. For work that ends at 2.5 s, progress goes out at
                // about 0, 1 and 2 s, and the loop exits at the 3 s check.
                completionWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        try {
                            String output;

                            do {
                                output = out.toString();

                                if (!FileUtils.isEmptyString(output)) {
                                    broadcast(ViewConstants.broadcastAction, 5, output);
                                }

                            } while (!copyTask.await(1));

                            // On success the completion is sent as what 5 "Finished", then what 6;
                            // on an exception its message goes out as what 5 and the what 6 event
                            // is never sent.
                            broadcast(ViewConstants.broadcastAction, 5, "Finished");

                            // The one-second pause separates the last what 5 event from the what 6
                            // event.
                            Thread.sleep(1000L);

                            broadcast(ViewConstants.broadcastAction, 6, "Finished");
                        } catch (Exception e) {
                            logException(e);

                            broadcast(ViewConstants.broadcastAction, 5, e.getMessage());
                        }

                        // Runs whether the work succeeded or threw, dropping the handler's
                        // references to the task.
                        workTask = null;
                        workWorker = null;

                        return true;
                    }
                };

                // Starts right after the worker so polling begins at once; both run on their own
                // threads, so the Looper thread is free for the next message.
                completionTask = new BackgroundTask(completionWorker);
                completionTask.start(output);

                break;
            
            case 1:

                // Same two-task pattern as copy, with moveFile in the worker.
                workWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        FileUtils.cancelled = false;

                        FileUtils.moveFile(from, to, false, out);

                        return true;
                    }
                };

                final BackgroundTask moveTask = workTask = new BackgroundTask(workWorker);
                moveTask.start(output);

                // Same polling and broadcasts as the copy case, watching the move task.
                completionWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        try {
                            String output;

                            do {
                                output = out.toString();

                                if (!FileUtils.isEmptyString(output)) {
                                    broadcast(ViewConstants.broadcastAction, 5, output);
                                }

                            } while (!moveTask.await(1));

                            broadcast(ViewConstants.broadcastAction, 5, "Finished");

                            Thread.sleep(1000L);

                            broadcast(ViewConstants.broadcastAction, 6, "Finished");
                        } catch (Exception e) {
                            logException(e);

                            broadcast(ViewConstants.broadcastAction, 5, e.getMessage());
                        }

                        workTask = null;
                        workWorker = null;

                        return true;
                    }
                };

                completionTask = new BackgroundTask(completionWorker);
                completionTask.start(output);

                break;
            
            case 2: {
                // Delete needs only the source path, which the worker passes as a File.
                final File file = new File(from);

                workWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        FileUtils.cancelled = false;

                        FileUtils.deleteFile(file, out);

                        return true;
                    }
                };

                final BackgroundTask deleteTask = workTask = new BackgroundTask(workWorker);
                deleteTask.start(output);

                // Same polling and broadcasts as the copy case, watching the delete task.
                completionWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        try {
                            String output;

                            do {
                                output = out.toString();

                                if (!FileUtils.isEmptyString(output)) {
                                    broadcast(ViewConstants.broadcastAction, 5, output);
                                }

                            } while (!deleteTask.await(1));

                            broadcast(ViewConstants.broadcastAction, 5, "Finished");

                            Thread.sleep(1000L);

                            broadcast(ViewConstants.broadcastAction, 6, "Finished");
                        } catch (Exception e) {
                            logException(e);

                            broadcast(ViewConstants.broadcastAction, 5, e.getMessage());
                        }

                        workTask = null;
                        workWorker = null;

                        return true;
                    }
                };

                completionTask = new BackgroundTask(completionWorker);
                completionTask.start(output);

                break;
            }
            
            // The archive goes beside the source and is named after it with .zip.
            case 4: {
                final File file = new File(from);
                String zipFileName =
                "/" + file.getName()
                    + ".zip",
                    fileAbsolutePath = file.getParent() + zipFileName,
                    absolutePath = fileAbsolutePath;

                int suffix = 1;

                File fileAbs = new File(absolutePath);

                // pick an archive name that does not exist yet
                while (fileAbs.exists()) {
                    zipFileName = "/" + file.getName() + "_" + suffix + ".zip";
                    absolutePath = file.getParent() + zipFileName;
                    fileAbs = new File(absolutePath);

                    suffix++;
                }

                absolutePath = fileAbs.getAbsolutePath();

                final String fileAbsPath = absolutePath;

                workWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        FileUtils.cancelled = false;

                        FileUtils.zipSingleFile(file.getAbsolutePath(), fileAbsPath, out);

                        return true;
                    }
                };

                final BackgroundTask zipTask = workTask = new BackgroundTask(workWorker);
                zipTask.start(output);

                // Same polling and broadcasts as the copy case, watching the zip task.
                completionWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        try {
                            String output;

                            do {
                                output = out.toString();

                                if (!FileUtils.isEmptyString(output)) {
                                    broadcast(ViewConstants.broadcastAction, 5, output);
                                }

                            } while (!zipTask.await(1));

                            broadcast(ViewConstants.broadcastAction, 5, "Finished");

                            Thread.sleep(1000L);

                            broadcast(ViewConstants.broadcastAction, 6, "Finished");
                        } catch (Exception e) {
                            logException(e);

                            broadcast(ViewConstants.broadcastAction, 5, e.getMessage());
                        }

                        workTask = null;
                        workWorker = null;

                        return true;
                    }
                };

                completionTask = new BackgroundTask(completionWorker);
                completionTask.start(output);

                break;
            }
            
            case 5: {
                final File file = new File(from);

                // The target folder takes the source's name with everything from its first dot
                // removed; a name with no dot is kept whole.
                String fileAbsolutePath =
                    file.getParent() + "/"
                        + file.getName().replaceFirst("\\..*$", "");

                File fileAbs = new File(fileAbsolutePath);

                int suffix = 1;

                // pick a target folder name that does not exist yet
                while (fileAbs.exists()) {
                    fileAbsolutePath =
                        file.getParent()
                            + "/"
                            + file.getName().replaceFirst("\\..*$", "")
                            + "_" + suffix;
                    fileAbs = new File(fileAbsolutePath);

                    suffix++;
                }

                final String absolutePath = fileAbs.getAbsolutePath();

                workWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        FileUtils.cancelled = false;

                        FileUtils.unzipFile(file.getAbsolutePath(), absolutePath, out);

                        return true;
                    }
                };

                final BackgroundTask unzipTask = workTask = new BackgroundTask(workWorker);
                unzipTask.start(output);

                // Same polling and broadcasts as the copy case, watching the unzip task.
                completionWorker = new Worker<StringBuilder>() {
                    @Override
                    public boolean test(StringBuilder out, int eventCode) {
                        try {
                            String output;

                            do {
                                output = out.toString();

                                if (!FileUtils.isEmptyString(output)) {
                                    broadcast(ViewConstants.broadcastAction, 5, output);
                                }

                            } while (!unzipTask.await(1));

                            broadcast(ViewConstants.broadcastAction, 5, "Finished");

                            Thread.sleep(1000L);

                            broadcast(ViewConstants.broadcastAction, 6, "Finished");
                        } catch (Exception e) {
                            logException(e);

                            broadcast(ViewConstants.broadcastAction, 5, e.getMessage());
                        }

                        workTask = null;
                        workWorker = null;

                        return true;
                    }
                };

                completionTask = new BackgroundTask(completionWorker);
                completionTask.start(output);

                break;
            }
            case 3:
                // Indexing reads its task id from the message's arg, not from the kind fields.
                startIndexTask(msg);

                break;
            case 99:
                // Sets the cancel flag shared with FileUtils; the next operation's worker resets
                // it to false when it starts.
                FileUtils.cancelled = true;

                break;
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Parses the message's arg as a task id, looks up that task's path in the store and runs
     * FileUtils.transferFile on it with pathCallback. A non-numeric arg throws
     * NumberFormatException, which is logged, and nothing is started.
     */
    private void startIndexTask(Message msg) {
        final String id = getMessageArg(msg);

        try {
            final long taskId = Long.parseLong(id);
            final String path = fileStore.getFileActionPath(taskId);

            pathCallback = null;

            pathCallback = new StringCallback() {
                public void accept(String filePath) {
                    try {
                        File file = new File(filePath);

                        // Only paths that exist when reported are added to the store under this
                        // task id.
                        if (file.exists()) {
                            fileStore.addFile(taskId, filePath);
                        }
                    } catch (Exception e) {
                        logException(e);
                    }
                }
            };

            workTask = null;
            workWorker = null;

            workWorker = new Worker<Integer>() {
                public boolean test(Integer out, int eventCode) {
                    FileUtils.cancelled = false;

                    FileUtils.transferFile(path, null, false, 0, null, pathCallback);

                    return true;
                }
            };

            // Kept in a final local so the completion worker keeps polling this task if workTask
            // is replaced.
            final BackgroundTask indexTask = workTask = new BackgroundTask(workWorker);
            indexTask.start(0);

            completionTask = null;
            completionWorker = null;

            // Broadcasts the same message as what 7 about once per second while indexing runs,
            // then as what 8 after a one-second pause. An exception sends its own message as what
            // 8 instead.
            completionWorker = new Worker<Integer>() {
                public boolean test(Integer out, int eventCode) {
                    try {
                        String message = String.format("", taskId, path);

                        do {
                            broadcast(ViewConstants.broadcastAction, 7, message);
                        } while (!indexTask.await(1));

                        Thread.sleep(1000L);

                        broadcast(ViewConstants.broadcastAction, 8, message);
                    } catch (Exception e) {
                        logException(e);

                        broadcast(ViewConstants.broadcastAction, 8, e.getMessage());
                    }

                    workTask = null;
                    workWorker = null;

                    return true;
                }
            };

            completionTask = new BackgroundTask(completionWorker);
            completionTask.start(0);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * initLibraries runs before the store is created, so the static loggers of PlayListStore and
     * AppDatabase are set by then.
     */
    public ServiceHandler(Looper looper, Service service) {
        super(looper);

        this.service = service;

        initLibraries();
        
        this.fileStore = new PlayListStore(this.service);
    }

    /**
     * Sends each queued event, parsing its what with Integer.parseInt, then clears the queue. A
     * failure part way through is logged and leaves the whole list queued, including events
     * already sent.
     */
    public void flushPending() {
        try {
            for (Map<String, String> entry : pendingEvents) {
                broadcast(entry.get("kind"), Integer.parseInt(entry.get("what")),
                    entry.get("arg"));
            }

            pendingEvents.clear();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Replies with what 1 and the exception message only when the sender gave a replyTo; a failed
     * send is logged.
     */
    protected void replyError(Message msg, Exception e) {
        try {
            if (msg.replyTo != null) {
                Message reply = Message.obtain();
                reply.what = 1;
                setMessageArg(reply, e.getMessage());

                msg.replyTo.send(reply);
            }
        } catch (Exception ee) {
            logException(ee);
        }
    }

    /**
     * Logs the message as an error, then each stack frame as a debug line, from the outermost
     * caller down to the throw site. A failure on one frame is ignored, so the remaining frames
     * are still logged.
     */
    public void logException(Exception e) {
        if (logger != null) {
            logger.error(logTag, e.getMessage());
        } 
       
        try {
            if (e.getStackTrace() == null || e.getStackTrace().length <= 0) {
                return;
            } else {
                for (int i = e.getStackTrace().length - 1; i >= 0; i--) {
                    try {
                        if (logger != null) {
                            logger.debug(logTag,
                                String.format("", e
                                    .getStackTrace()[i].getClassName(),
                                    e.getStackTrace()[i].getMethodName(),
                                    e.getStackTrace()[i].getFileName(),
                                    e.getStackTrace()[i].getLineNumber()));
                        }
                    } catch (Exception ee) {
                    }
                }
            }
        } catch (Exception ee) {
            
        }
    }

    public void logDebug(String message) {
        if (logger != null) {
            logger.debug(logTag, message);
        }
    }

    /**
     * Sends an Intent with the given action, the what code and the encoded arg as extras; failures
     * are logged, not thrown.
     */
    protected void broadcast(String kind, int what, String arg) {
        try {
            Intent intent = new Intent();
            intent.setAction(kind);
            // Stored as a string extra; for example, 5 becomes "5".
            intent.putExtra("what", what + "");
            intent.putExtra("arg", encodeArg(arg));

            service.sendBroadcast(intent);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Drops the references to the callback, tasks and workers; threads that have already started
     * keep running.
     */
    public void clearTasks() {
        pathCallback = null;
        workTask = null;
        workWorker = null;
        completionTask = null;
        completionWorker = null;
    }

    /**
     * Only logs the what code and the decoded arg; no reply message is sent.
     */
    protected void sendReply(Message msg) {
        try {
            String arg = decodeArg(getMessageArg(msg));
            String message = String.format("", msg.what, arg);

            logDebug(message);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Codes 0 and 3 go to the hooks, 2 to sendReply, 4 to handleTaskMessage, and any other code to
     * Handler's default. Any exception is logged, so the Looper thread keeps running.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
            
            case 0:
                
                onStart(msg);
                
                break;
            case 3:
                
                onStop(msg);
                
                break;
            case 2:
                
                sendReply(msg);
                
                break;
            case 4:
                
                handleTaskMessage(msg);    
                
                break;

            default:
                
                super.handleMessage(msg);
                
                break;
            }
        } catch (Exception e) {
            logException(e);
        }
    }
}
