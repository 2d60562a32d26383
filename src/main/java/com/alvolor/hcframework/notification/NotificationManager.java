/*
 * Shows notifications built from a Bundle of extras, and queues the intents of tapped
 * notifications until they can be forwarded to Unity as JSON. show builds the notification with a
 * tap PendingIntent aimed at NotificationClickHandler, while onClick adds an intent to a static
 * list. That list is flushed to the NotificationController object when EnableSystem is called, and
 * again on each OnApplicationResume once enabled. Taps made before then are kept rather than
 * dropped. handleTapNotification separately records launch flags in Utilities from an intent's
 * extras.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {

    private static final String NOTIFICATION_CHANNEL_ID = "com.alvolor.hcframework.notification";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notification";

    private static boolean enabled;
    private static boolean paused;

    /**
     * Holds intents recorded by onClick until SendPendingLocalNotificationIntents forwards and
     * clears them.
     */
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<>();

    public static void EnableSystem()
    {
        enabled = true;
        SendPendingLocalNotificationIntents();
    }

    public static void show(Context context, Bundle extras, String tag, int requestCode) {
        // Init notification manager
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null) {
            return;
        }

        // Retrieve the notification configuration
        int notificationId = extras.getInt("id", 0);
        String title = extras.getString("title");
        String message = extras.getString("message");

        // Build PendingIntent that will handle the tap event
        Intent intent = new Intent(context, NotificationClickHandler.class);
        intent.putExtra("tag", tag);
        intent.putExtra("request_code", requestCode);
        // A per-title action keeps the intents unequal for PendingIntent matching. Notifications
        // with different titles then do not share one PendingIntent, even under the same
        // requestCode.
        intent.setAction("notification_title_" + title);
        intent.putExtras(extras);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);

        // Get app resource icon id
        int iconId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If Android version is Lollipop (5.0) or above, use notification_icon as notification small icon
            iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        } else {
            // If Android version is below Lollipop (5.0), use app_icon as notification small icon
            iconId = context.getResources().getIdentifier("app_icon", "mipmap", context.getPackageName());
        }

        // Generate notification based on different Android version
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // Android 6.0 (API 23)
            // Taken from API 24 upward, since the test above is strictly greater than M.
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0 (API 26)
                // Create notification channel with default importance
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                // Creating a channel whose id already exists does not fail, so this runs on every
                // show.
                manager.createNotificationChannel(channel);

                // Notification channel with set for notification
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            // Show notification
            manager.notify(notificationId, builder.build());
        } else {
            // This branch runs only up to API 23, where no channel is needed, so the builder is
            // given none.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // Show notification
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * Only queues the intent; nothing reaches Unity until EnableSystem runs, or until a resume
     * after enabling.
     */
    public static void onClick(Intent intent) {
        localNotificationIntents.add(intent);
    }

    public static void OnApplicationResume()
    {
        paused = false;
        if (enabled) {
            SendPendingLocalNotificationIntents();
        }
    }

    public static void OnApplicationPause()
    {
        paused = true;
    }

    private static void SendPendingLocalNotificationIntents()
    {
        for (Intent intent : localNotificationIntents) {
            SendUnityNotificationMessage(intent);
        }
        // Cleared after sending so each queued intent is forwarded once.
        localNotificationIntents.clear();
    }

    private static void SendUnityNotificationMessage(Intent intent) {
        String jsonString = createJSONStringFromIntent(intent);
        Utilities.getInstance().UnitySendMessage("NotificationController", "OnNotificationReceived", jsonString);
    }

    private static JSONObject createJSONObjectFromIntent(Intent intent)
    {
        JSONObject obj = new JSONObject();

        try
        {
            // Builds an object whose CustomData is itself a JSON string: id 7, type "a" and value
            // "b" give {"ID":7,"CustomData":"{\"Type\":\"a\",\"Value\":\"b\"}"}. A missing id
            // gives 0.
            obj.put("ID", intent.getIntExtra("id", 0));

            JSONObject customObj = new JSONObject();

            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");

            // Type and Value are added only as a pair; if either is missing, CustomData is the
            // string "{}".
            if ((type != null) && (value != null)) {
                customObj.put("Type", type);
                customObj.put("Value", value);
            }

            obj.put("CustomData", customObj.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    private static String createJSONStringFromIntent(Intent intent)
    {
        JSONObject obj = createJSONObjectFromIntent(intent);

        if (obj == null)
        {
            return "{}";
        }

        return obj.toString();
    }

    public static void handleTapNotification(Intent intent) {
        // Each tap with extras sets all three Utilities values. It marks a local tap when
        // appLaunchType equals local_notification, and a push tap when hc or ll is a key. The tag
        // defaults to an empty string. An intent without extras leaves the earlier values
        // untouched.
        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        // Local Notifications
        Utilities.setIsTapLocalNotification(extras.containsKey("appLaunchType")
                && extras.getString("appLaunchType").equals("local_notification"));

        // Push Notifications
        Utilities.setIsTapPushNotification(extras.containsKey("hc") || extras.containsKey("ll"));

        // Get Notification Tag for both Local / Push notifications, if available
        Utilities.setTapNotificationTag(extras.containsKey("tag") ? extras.getString("tag") : "");
    }

}
