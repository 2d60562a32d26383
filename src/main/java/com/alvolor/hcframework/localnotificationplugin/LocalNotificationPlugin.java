/*
 * Schedules local notifications as AlarmManager broadcasts to LocalNotificationReceiver, and
 * cancels them. Each alarm gets a request code from a counter that starts at DEFAULT_ID and is
 * saved to UserDefaults. This lets cancelAll cancel every code from DEFAULT_ID up to the saved
 * last one, even after a restart. add and cancel build the same receiver intent and flags, so the
 * PendingIntent that cancel builds matches the scheduled one.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.Utilities;

public class LocalNotificationPlugin {

    /**
     * First request code handed out; also the fallback request code the receiver uses when the
     * intent carries none.
     */
    static final int DEFAULT_ID = 100;

    private static final String PREFERENCES_CURRENT_ID = "hcframework_local_notification_current_id";

    /**
     * Starts at 0 in each process, so the first add after launch goes on from the saved id (or
     * uses DEFAULT_ID, 100, when none is saved), then counts up.
     */
    private static int currentId;

    public static void add(int delay, String title, String content, String tag) {
        try {
            Activity activity = Utilities.getInstance().getUnityActivity();
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);

            if (currentId == 0) {
                // Example: a saved id of 104 gives 105, while a saved 0 (reset or never saved)
                // gives max(100, 1) = 100.
                currentId = Math.max(DEFAULT_ID, UserDefaults.getInt(PREFERENCES_CURRENT_ID) + 1);
            } else {
                currentId++;
            }

            Intent intent = new Intent(activity, LocalNotificationReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("tag", tag);
            // The receiver reads this back and uses it as the notification's request code.
            intent.putExtra("requestCode", currentId);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // The request code keeps each alarm's PendingIntent distinct. Reusing a code would
            // return the same PendingIntent under FLAG_UPDATE_CURRENT, and its alarm would be
            // replaced.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, currentId, intent, flags);

            // Show notification after x seconds
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // delay is in seconds, and multiplying by 1000L keeps the sum in long arithmetic.
                // setAndAllowWhileIdle lets the alarm fire during Doze on API 23 and above.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + (delay * 1000L), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + (delay * 1000L), pendingIntent);
            }

            // Save the latest id in preferences
            UserDefaults.putInt(PREFERENCES_CURRENT_ID, currentId);
            UserDefaults.synchronize();
        } catch (Exception e) {
            // Any failure is only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * requestCode must be a value that add assigned. The extras are left out because they play no
     * part in PendingIntent matching.
     */
    public static void cancel(int requestCode) {
        Activity activity = Utilities.getInstance().getUnityActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        alarmManager.cancel(PendingIntent.getBroadcast(activity, requestCode, intent, flags));
    }

    public static void cancelAll() {
        // Cancel all the previous local notifications in AlarmManager
        int lastId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
        // Walks every id from 100 up to the saved last id; with 0 saved, the loop does not run.
        for (int id = DEFAULT_ID; id <= lastId; id++) {
            cancel(id);
        }

        Activity activity = Utilities.getInstance().getUnityActivity();
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Activity.NOTIFICATION_SERVICE);
        // Cancel all the previous local notifications in NotificationManager
        notificationManager.cancelAll();

        // Reset the current id and save it
        currentId = DEFAULT_ID;
        // currentId is now non-zero, so the next add in this process increments it to 101. After a
        // restart, the saved 0 leads back to 100.
        UserDefaults.putInt(PREFERENCES_CURRENT_ID, 0);
        UserDefaults.synchronize();
    }

}
