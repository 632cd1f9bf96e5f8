/*
 * Appends level-labelled, timestamped lines to one log file, filtered by a static threshold shared
 * by all instances. Each call opens the file in append mode, writes one formatted line, closes it,
 * and deletes the file if it is now larger than maxFileSize, so the next write starts a fresh
 * file. An instance can be built from a context and file name, from another logger's path with a
 * fixed tag, or from a plain path.
 */
package com.app.base.log;

import android.content.Context;

import com.app.base.common.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLogger implements Logger {
    /**
     * Size limit in bytes (1 MiB). It is checked after each write, not before.
     */
    public static int maxFileSize = 1048576;

    /**
     * Threshold shared by all instances. A level is written when logLevel is at or below its rank
     * (debug 0, info 1, warn 2, error 3), so the default 2 writes only warn and error.
     */
    public static int logLevel = 2;

    private static String debugLabel = "DEBUG";
    private static String infoLabel = "INFO";
    private static String warnLabel = "WARN";
    private static String errorLabel = "ERROR";

    private static String datePattern = "";

    private static String newline = "\n";

    private static String emptyTag = "";

    private static String lineFormat = "";

    public static Logger sharedLogger = null;

    public SimpleDateFormat dateFormat;

    /**
     * Tag used by the untagged calls; only the constructor that takes another logger sets it.
     */
    private String tag = emptyTag;

    private String filePath = "";

    /**
     * Resolves the file under the app's external files directory and creates it if absent. On
     * IOException the trace is printed and an empty path is returned.
     */
    private static String createLogPath(Context context, String logFileName) {
        String targetDir = "";
        try {
            File extDir = context.getExternalFilesDir(null);

            File targetFile = new File(extDir, logFileName);
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }

            targetDir = targetFile.getPath();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return targetDir;
    }

    public FileLogger(Context context, String logFileName) {
        this(createLogPath(context, logFileName));
    }

    /**
     * Shares the other logger's file, so both write to the same path; untagged calls made through
     * this instance carry label.
     */
    public FileLogger(Logger forLogger, String label) {
        this(forLogger.getFilePath());
        tag = label;
    }

    /**
     * An exception while building the date format is printed, and dateFormat stays null.
     */
    public FileLogger(String filePath) {
        try {
            this.filePath = filePath;
            this.dateFormat =
                new SimpleDateFormat(datePattern);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the tag from the call instead of the instance tag. Both formatters fill lineFormat with
     * time, level label, tag and message, in that order.
     */
    private String formatTaggedEntry(String message, String messageType, String tag) {
        return String.format(lineFormat, this.dateFormat.format(Calendar.getInstance().getTime()).toString(), messageType,
            tag, message);
    }

    private String formatEntry(String message, String messageType) {
        return String.format(lineFormat, this.dateFormat.format(Calendar.getInstance().getTime()).toString(), messageType,
            tag, message);
    }

    /**
     * The writer is closed in finally so the handle is released even if write throws; an
     * IOException is printed, not rethrown.
     */
    private void appendToFile(String content) {
        try {
            File log = new File(filePath);

            BufferedWriter writer = new BufferedWriter(new FileWriter(log, true));

            try {
                writer.write(content);
            } finally {
                writer.close();
            }

            // the log is dropped once it grows past the size limit
            if (log.length() > maxFileSize) {
                // Example: a 1,048,000-byte file plus a 600-byte line gives 1,048,600, which is
                // more than 1,048,576, so the whole file is removed, that line included.
                log.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void debug(String message) {
        // Each level writes only when logLevel is at or below its rank; with the default 2, debug
        // and info calls write nothing.
        if (logLevel <= 0) {
            appendToFile(formatEntry(message, debugLabel));
        }
    }

    @Override
    public void debug(String tag, String message) {
        if (logLevel <= 0) {
            appendToFile(formatTaggedEntry(message, debugLabel, tag));
        }
    }

    @Override
    public void info(String message) {
        if (logLevel <= 1) {
            appendToFile(formatEntry(message, infoLabel));
        }
    }

    @Override
    public void info(String tag, String message) {
        if (logLevel <= 1) {
            appendToFile(formatTaggedEntry(message, infoLabel, tag));
        }
    }

    @Override
    public void warn(String message) {
        if (logLevel <= 2) {
            appendToFile(formatEntry(message, warnLabel));
        }
    }

    @Override
    public void warn(String tag, String message) {
        if (logLevel <= 2) {
            appendToFile(formatTaggedEntry(message, warnLabel, tag));
        }
    }

    @Override
    public void error(String message) {
        // Error has the top rank, so it is written for any logLevel up to 3; a logLevel of 4 or
        // more silences every level.
        if (logLevel <= 3) {
            appendToFile(formatEntry(message, errorLabel));
        }
    }

    @Override
    public void error(String tag, String message) {
        if (logLevel <= 3) {
            appendToFile(formatTaggedEntry(message, errorLabel, tag));
        }
    }
}
