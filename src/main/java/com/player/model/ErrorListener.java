/*
 * Callback that receives an error as a numeric code with a message.
 */
package com.player.model;

public interface ErrorListener {
    public void onErrorMessage(int code, String aMessage);
}
