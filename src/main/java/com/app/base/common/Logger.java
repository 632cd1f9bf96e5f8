/*
 * Adds to the level logger a tagged variant of each level and the path of the backing file.
 */
package com.app.base.common;

public interface Logger extends LevelLogger {

    public String getFilePath();

    public void debug(String tag, String message);

    public void info(String tag, String message);

    public void warn(String tag, String message);

    public void error(String tag, String message);
}
