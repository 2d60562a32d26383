/*
 * Handles a notification tap in two steps: it passes the intent to NotificationManager.onClick
 * first, then starts the app's launch activity.
 */
package com.alvolor.hcframework.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on a notification that NotificationManager.show posted: queues it for Unity
 * and opens the game with the notification's extras.
 */
public class NotificationClickHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager.onClick(intent);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // putExtras copies the tapped intent's extras, so the launched game sees the
        // notification's data.
        launchIntent.putExtras(intent);
        context.startActivity(launchIntent);
    }
}
