/*
 * Tests local and push notifications from scheduling to the message Unity receives.
 * LocalNotificationPlugin schedules alarms, firing an alarm's PendingIntent posts the
 * notification, and NotificationManager.handleTapNotification sorts the tap intent into local or
 * push with its tag. NotificationManager only forwards the tap to Unity once it is enabled and
 * resumed. setUp puts the id counter, the enabled flag and the stored intent list back to a
 * new-start state, because these statics would otherwise carry from one test to the next in the
 * same JVM. Every check reads the shadow alarm and notification managers or UnityGame.received().
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // UnityGame.start must run first: it rebuilds UserDefaults for this activity, and the
        // saved id counter read in the second test lives there.
        activity = UnityGame.start();
        UnityGame.setStatic(LocalNotificationPlugin.class, "currentId", 0);
        UnityGame.setStatic(NotificationManager.class, "enabled", false);
        UnityGame.setStatic(NotificationManager.class, "localNotificationIntents", new ArrayList<Intent>());
        // Both shadows wrap the activity's own system services, so they list the alarms and
        // notifications the code under test registered.
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(android.app.NotificationManager.class));
    }

    @Test
    public void localNotificationIsPostedAndItsTapOpensTheGame() throws Exception {
        long now = System.currentTimeMillis();
        LocalNotificationPlugin.add(60, "Reward", "Come back", "daily");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The delay is given in seconds and the trigger in milliseconds: 60 s is at least now + 60
        // × 1000 = now + 60000.
        assertTrue(alarm.triggerAtTime >= now + 60000);
        // Sending the alarm's PendingIntent only queues its delivery; idling the main looper runs
        // the receiver, which posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The first local id is 100 although currentId was reset to 0; the second test shows three
        // adds leave 102 saved, so ids run 100, 101, 102.
        Notification notification = notifications.getNotification(100);
        assertEquals("Reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent wrapped in the content PendingIntent, so the tap can be
        // replayed without the system launching anything.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getComponentName(), tap.getComponent());
        NotificationManager.handleTapNotification(tap);
        assertTrue(Utilities.isTapLocalNotification());
        assertFalse(Utilities.isTapPushNotification());
        assertEquals("daily", Utilities.getTapNotificationTag());
    }

    @Test
    public void cancelTakesOneAlarmAndCancelAllTakesEveryOne() {
        for (int i = 0; i < 3; i++) {
            LocalNotificationPlugin.add(60 + i, "Title", "Content", "tag" + i);
        }
        // Three adds take ids 100 to 102, and the last one used is the value saved under this key.
        assertEquals(102, UserDefaults.getInt("hcframework_local_notification_current_id"));
        // The game's process restarts while the alarms wait: the next add goes on from the saved id.
        UnityGame.setStatic(LocalNotificationPlugin.class, "currentId", 0);
        // The id comes out as 103, not 100: after currentId is zeroed the plugin goes on from the
        // saved 102.
        LocalNotificationPlugin.add(90, "Title", "Content", "tag3");
        assertEquals(103, UserDefaults.getInt("hcframework_local_notification_current_id"));

        LocalNotificationPlugin.cancel(101);
        // Four alarms were scheduled; cancelling id 101 removes only its own and leaves 3.
        assertEquals(3, alarms.getScheduledAlarms().size());

        LocalNotificationPlugin.cancelAll();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // cancelAll also resets the saved counter to 0, so ids start over after it.
        assertEquals(0, UserDefaults.getInt("hcframework_local_notification_current_id"));
    }

    @Test
    public void pushTapReachesUnityOnceTheSystemIsEnabled() throws Exception {
        // These keys are the ones NotificationManager.show reads from a push: id, title, message,
        // and type and value, which later become the custom data.
        Bundle extras = new Bundle();
        extras.putInt("id", 7);
        extras.putString("title", "Sale");
        extras.putString("message", "Half price");
        extras.putString("type", "shop");
        extras.putString("value", "gems");
        extras.putString("hc", "1");
        // Posted under notification id 7 with tag "sale"; the tag comes back at 108 as the tap's
        // tag.
        NotificationManager.show(activity, extras, "sale", 7);

        Notification notification = notifications.getNotification(7);
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The system is not enabled yet, so the tap reaches Unity with nothing: received() is
        // still empty.
        assertEquals("", UnityGame.received());

        // The content intent started the game activity; this started intent is what the game would
        // be handed on launch.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        NotificationManager.handleTapNotification(opened);
        assertTrue(Utilities.isTapPushNotification());
        assertFalse(Utilities.isTapLocalNotification());
        assertEquals("sale", Utilities.getTapNotificationTag());

        NotificationManager.EnableSystem();
        NotificationManager.OnApplicationResume();
        // After EnableSystem and a resume the held tap goes to Unity as JSON with ID and
        // CustomData, where CustomData is a JSON string of its own built from type and value under
        // the keys Type and Value, hence the double escaping.
        assertEquals("NotificationController.OnNotificationReceived: "
                + "{\"ID\":7,\"CustomData\":\"{\\\"Type\\\":\\\"shop\\\",\\\"Value\\\":\\\"gems\\\"}\"}\n", UnityGame.received());
    }

    @Test
    public void tapAfterEnableWaitsForResume() {
        // Enabled but paused: a click is held and sent only on the next OnApplicationResume.
        NotificationManager.EnableSystem();
        NotificationManager.OnApplicationPause();
        NotificationManager.onClick(new Intent().putExtra("id", 3));
        assertEquals("", UnityGame.received());

        NotificationManager.OnApplicationResume();
        // With no type or value extras the custom data is the empty object "{}".
        assertEquals("NotificationController.OnNotificationReceived: {\"ID\":3,\"CustomData\":\"{}\"}\n", UnityGame.received());
    }
}
