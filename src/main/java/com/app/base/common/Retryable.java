/*
 * A Condition with an added finish call to end its work.
 */
package com.app.base.common;

public interface Retryable<T> extends Condition<T> {
    void finish();
}
