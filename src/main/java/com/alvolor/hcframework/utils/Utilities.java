/*
 * Static hub for the plug-ins. The game's activity is read from UnityPlayer.currentActivity on
 * every call, messages go out through UnityPlayer.UnitySendMessage, and local notifications get a
 * pending intent that opens the launch activity. The three tap fields are static: tap-handling
 * code sets them and the game's scripts read them back. They start false, false and empty and are
 * never reset here. getInstance creates the object lazily, but all of its state is static.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

/**
 * What the plug-ins share: the game's activity, the messages to Unity, the notification that a
 * local notification posts, and the tap flags that the game's scripts read at launch.
 */
public class Utilities {

    private static final String LOCAL_NOTIFICATION_CHANNEL_ID = "com.alvolor.hcframework.localnotification";
    private static final String LOCAL_NOTIFICATION_CHANNEL_NAME = "Local Notification";

    private static Utilities instance;

    private static boolean isTapLocalNotification;
    private static boolean isTapPushNotification;
    /**
     * Starts empty rather than null, so a script that reads it before any tap gets empty text.
     */
    private static String tapNotificationTag = "";

    public static Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    public Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static String getAndroidId() {
        // Uses the Unity activity's content resolver, so it needs UnityPlayer.currentActivity to
        // be set.
        return Settings.Secure.getString(getInstance().getUnityActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isDebug() {
        // True when the FLAG_DEBUGGABLE bit is set in the application's flags.
        return (getUnityActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void UnitySendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    /**
     * Opens the game's launch activity with the extras that NotificationManager.handleTapNotification
     * reads.
     */
    public PendingIntent getNotificationPendingIntent(Context context, String appLaunchType, String tag, int requestCode) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("appLaunchType", appLaunchType);
        intent.putExtra("tag", tag);

        // With FLAG_UPDATE_CURRENT, a later call with the same requestCode keeps the existing
        // PendingIntent but replaces its extras, since intent matching ignores extras. Reusing a
        // requestCode therefore points every earlier notification at the newest tag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23 on, hence the version check.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    public static void buildNotification(Context context, String title, String content, PendingIntent pendingIntent, int requestCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values changes nothing, so
            // doing it for every notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(LOCAL_NOTIFICATION_CHANNEL_ID,
                    LOCAL_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LOCAL_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // requestCode doubles as the notification id, so a second notification with the same
        // requestCode replaces the first on screen.
        manager.notify(requestCode, builder.build());
    }

    public static void setIsTapLocalNotification(boolean isTap) {
        isTapLocalNotification = isTap;
    }

    public static boolean isTapLocalNotification() {
        return isTapLocalNotification;
    }

    public static void setIsTapPushNotification(boolean isTap) {
        isTapPushNotification = isTap;
    }

    public static boolean isTapPushNotification() {
        return isTapPushNotification;
    }

    public static void setTapNotificationTag(String tag) {
        tapNotificationTag = tag;
    }

    public static String getTapNotificationTag() {
        return tapNotificationTag;
    }
}
