/*
 * Abstract one-string consumer, used to receive file paths found while indexing.
 */
package com.app.base.common;

public abstract class StringCallback {
    public abstract void accept(String data);
}
