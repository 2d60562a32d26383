/*
 * Forwards the positive button click of an alert dialog to the wrapped listener's OnAccept,
 * ignoring the dialog and the button index.
 */
package com.alvolor.hcframework.alertview;

import android.content.DialogInterface;

class OnAcceptClickListener implements DialogInterface.OnClickListener {

    final AlertViewPluginListener listener;
    OnAcceptClickListener(AlertViewPluginListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.OnAccept();
    }
}
