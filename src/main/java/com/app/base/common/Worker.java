/*
 * Condition subtype that BackgroundTask runs on a worker thread through test.
 */
package com.app.base.common;

public interface Worker<T> extends Condition<T> {
}
