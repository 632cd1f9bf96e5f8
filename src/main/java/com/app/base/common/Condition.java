/*
 * Boolean test over a data value and an integer event code.
 */
package com.app.base.common;

public interface Condition<T> {
    boolean test(T data, int eventCode);
}
