/*
 * Receiver for string messages; ListenerList delivers each dispatched entry to its sinks.
 */
package com.app.base.common;

public interface MessageSink {
    void onMessage(String data);
}
