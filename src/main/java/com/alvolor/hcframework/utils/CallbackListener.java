/*
 * A single no-argument callback, so a lambda can implement it.
 */
package com.alvolor.hcframework.utils;

/**
 * A callback from the game's scripts, run when the user answers an alert.
 */
public interface CallbackListener {
    void onCallback();
}
