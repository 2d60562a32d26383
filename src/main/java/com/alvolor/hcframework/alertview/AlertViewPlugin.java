/*
 * Shows a two-button Android alert dialog over the activity that Utilities reports, and routes the
 * button presses back to the caller. One entry point takes string resource ids and two
 * CallbackListener objects. The other takes an AlertViewPluginData and one
 * AlertViewPluginListener, which OnAcceptClickListener and OnCancelClickListener wrap. Both build
 * and show the dialog inside runOnUiThread, so either may be called from a thread other than the
 * UI thread.
 */
package com.alvolor.hcframework.alertview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.alvolor.hcframework.utils.CallbackListener;
import com.alvolor.hcframework.utils.Utilities;

public class AlertViewPlugin {
    /**
     * Shows an alert over the game's activity, its texts given as resource ids.
     */
    static public  void show(int title, int message, int acceptButtonTitle, int cancelButtonTitle, CallbackListener acceptCallback, CallbackListener cancelCallback)
    {
        Log.d("galrarex","call com.alvolor.hcframework.alertview.AlertViewPlugin.show()");
        Activity activity = Utilities.getInstance().getUnityActivity();
        // The positive button runs the accept callback and the negative button runs the cancel
        // callback. Closing the dialog another way, such as with the back key, runs neither, as no
        // cancel listener is set.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(acceptButtonTitle, (dialog, which) -> onAlertAccept(acceptCallback, dialog, which))
                .setNegativeButton(cancelButtonTitle, (dialog, which) -> onAlertCancel(cancelCallback, dialog, which))
                .show());
    }

    private static void onAlertCancel(CallbackListener cancelCallback, DialogInterface dialog, int which)
    {
        cancelCallback.onCallback();
    }

    private static void onAlertAccept(CallbackListener acceptCallback, DialogInterface dialog, int which)
    {
        acceptCallback.onCallback();
    }

    /**
     * Shows an alert over the game's activity with the texts of alertData, and tells the listener
     * which button was pressed.
     */
    static public void showAlertView(AlertViewPluginData alertData, AlertViewPluginListener listener)
    {
        Log.d("galrarex","call com.alvolor.hcframework.alertview.AlertViewPlugin.showAlertView()");
        Activity activity = Utilities.getInstance().getUnityActivity();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(alertData.title)
                .setMessage(alertData.message)
                .setPositiveButton(alertData.acceptButtonTitle, new OnAcceptClickListener(listener))
                .setNegativeButton(alertData.cancelButtonTitle, new OnCancelClickListener(listener))
                .show());
    }
}
