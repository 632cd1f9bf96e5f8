/*
 * Subtype of Runnable; BackgroundTask implements it to run on its own thread.
 */
package com.app.base.common;

public interface Runner extends Runnable {
}
