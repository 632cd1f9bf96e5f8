/*
 * Four-level logging contract: debug, info, warn and error, each taking one message.
 */
package com.app.base.common;

public interface LevelLogger {
    public void debug(String message);

    public void info(String message);

    public void warn(String message);

    public void error(String message);
}
