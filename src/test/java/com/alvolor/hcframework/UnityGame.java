/*
 * Sets up each test's game side. start() clears UserDefaults' cached statics, sends System.out
 * into a fresh buffer while still echoing it to the console, builds a resumed Activity, makes it
 * UnityPlayer.currentActivity, registers it as the MAIN/LAUNCHER activity and inits UserDefaults
 * with it. received() reads that buffer, so lines printed by UnityPlayer, the help-desk server and
 * the ad SDK can all be checked as text. setStatic writes private static fields by reflection, for
 * resetting plug-in state between tests.
 */
package com.alvolor.hcframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvolor.hcframework.core.UserDefaults;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * Unity's part in the tests: a fresh game activity as UnityPlayer.currentActivity, registered as
 * the launch activity, the plug-ins' statics as at a new start, and what the stand-in prints.
 */
public final class UnityGame {

    /**
     * Taken once when the class loads, so the echo always goes to the real console and a later
     * start never chains through an earlier capture stream.
     */
    private static final PrintStream console = System.out;
    /**
     * Replaced on every start, so received() only covers output printed since the latest start.
     */
    private static ByteArrayOutputStream printed;

    public static Activity start() {
        // UserDefaults keeps its preferences and editor in statics that outlive a test; they are
        // cleared before init runs with the new activity.
        setStatic(UserDefaults.class, "PREFERENCES", null);
        setStatic(UserDefaults.class, "EDITOR", null);
        printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true) {
            @Override
            public void println(String line) {
                // Only println(String) is echoed; other print calls still land in the buffer but
                // not on the console.
                super.println(line);
                console.println(line);
            }
        });

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ComponentName game = activity.getComponentName();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this filter the package has no launch activity to resolve; the notification
        // tests check that a tap opens exactly this component.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        UserDefaults.init(activity);
        return activity;
    }

    /** The messages that Unity received since start, one "object.method: text" a line. */
    public static String received() {
        // Removes the prefix from every line, e.g. "UnitySendMessage A.B: x" becomes "A.B: x";
        // lines without the prefix are kept as printed.
        return printed.toString().replace("UnitySendMessage ", "");
    }

    /**
     * Works only on static fields, since the target object is null; any reflection failure becomes
     * an AssertionError, so a misspelt field name fails the test at once.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }
}
