/*
 * Receives the alarm broadcasts scheduled by LocalNotificationPlugin and turns each into a shown
 * notification, reading the title, content, tag and request code extras that add stored.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.utils.Utilities;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String tag = intent.getStringExtra("tag");
        // Falls back to DEFAULT_ID when the extra is absent. The same code feeds both the tap
        // PendingIntent and buildNotification.
        int requestCode = intent.getIntExtra("requestCode", LocalNotificationPlugin.DEFAULT_ID);

        PendingIntent pendingIntent = Utilities.getInstance().getNotificationPendingIntent(context,
                "local_notification", tag, requestCode);

        Utilities.buildNotification(context, title, content, pendingIntent, requestCode);
    }
}
