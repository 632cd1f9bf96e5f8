/*
 * Joins the Player contract with Retryable over element type T.
 */
package com.player.model;

import com.app.base.common.Retryable;

public interface TypedPlayer<T> extends Retryable<T>, Player {

}
