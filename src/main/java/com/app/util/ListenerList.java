/*
 * Holds MessageSink listeners and passes each dispatched string to every non-null one in list
 * order. A listener that throws is logged and skipped, so the ones after it still receive the
 * entry.
 */
package com.app.util;

import com.app.base.common.Logger;
import com.app.base.common.MessageSink;
import com.app.core.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ListenerList<T extends MessageSink> {
    private List<T> listeners;

    public static Logger logger = null;

    public static String logTag;

    public static void initLogTag() {
        logTag = FileUtils.lookupMessage("");
    }

    public ListenerList() {
        this.listeners = new ArrayList<>();
    }

    public void dispatch(String entry) {
        for (T entity : listeners) {
            try {
                if (entity != null) {
                    entity.onMessage(entry);
                }
            } catch (Exception e) {
                // Failures are logged under logTag only when the static logger has been set.
                if (logger != null) {
                    logger.error(logTag, e.getMessage());
                }
            }
        }
    }

}
