/*
 * Callbacks for an alert's two buttons, accept and cancel.
 */
package com.alvolor.hcframework.alertview;

/**
 * Told which button of an alert the user pressed.
 */
public interface AlertViewPluginListener {

    void OnAccept();

    void OnCancel();
}
