/*
 * Holds the four texts of one alert as final fields set once by the constructor, so an alert's
 * texts cannot change after it is built.
 */
package com.alvolor.hcframework.alertview;

/**
 * The texts of an alert that AlertViewPlugin.showAlertView shows.
 */
public class AlertViewPluginData {

    public final String title;
    public final String message;
    public final String acceptButtonTitle;
    public final String cancelButtonTitle;

    /**
     * Stores its arguments unchecked, so a null text stays null.
     */
    public AlertViewPluginData(String title, String message, String acceptButtonTitle, String cancelButtonTitle) {
        this.title = title;
        this.message = message;
        this.acceptButtonTitle = acceptButtonTitle;
        this.cancelButtonTitle = cancelButtonTitle;
    }
}
