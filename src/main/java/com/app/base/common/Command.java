/*
 * Abstract no-argument action; ServiceRestarter runs one before each restart.
 */
package com.app.base.common;

public abstract class Command {
    public abstract void execute();
}
