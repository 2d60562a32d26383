package com.alvolor.hcframework.alertview;

import android.content.DialogInterface;
import android.util.Log;

import com.alvolor.hcframework.utils.CallbackListener;

public class AlertViewPlugin {
    /**
     * Only logs the call. No dialog is shown and neither callback is ever invoked.
     */
    static public  void show(int title, int message, int acceptButtonTitle, int cancelButtonTitle, CallbackListener acceptCallback, CallbackListener cancelCallback)
    {
        Log.d("galrarex","call com.alvolor.hcframework.alertview.AlertViewPlugin.show()");
    }

    private static void onAlertCancel(CallbackListener cancelCallback, DialogInterface dialog, int which)
    {
    }

    private static void onAlertAccept(CallbackListener acceptCallback, DialogInterface dialog, int which)
    {
    }

    /**
     * Only logs the call. The listener is never notified.
     */
    static public void showAlertView(AlertViewPluginData alertData, AlertViewPluginListener listener)
    {
        Log.d("galrarex","call com.alvolor.hcframework.alertview.AlertViewPlugin.showAlertView()");
    }
}
