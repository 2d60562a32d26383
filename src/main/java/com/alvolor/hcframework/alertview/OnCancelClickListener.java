/*
 * Forwards the negative button click of an alert dialog to the wrapped listener's OnCancel,
 * ignoring the dialog and the button index.
 */
package com.alvolor.hcframework.alertview;

import android.content.DialogInterface;

class OnCancelClickListener implements DialogInterface.OnClickListener {

    final AlertViewPluginListener listener;

    OnCancelClickListener(AlertViewPluginListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.OnCancel();
    }
}
