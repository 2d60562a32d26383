/*
 * Static access to one private SharedPreferences file. putInt stages writes in a shared editor,
 * created on the first put. save applies the writes asynchronously and drops the editor, so the
 * next put starts a new one.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvolor.helpchatter.Helpchatter;

/**
 * The help desk's values in the app's private preferences. Puts are staged until save.
 */
public final class PreferenceStore {
    private static final String PREFERENCES_NAME = "com.alvolor.helpchatter";

    private static SharedPreferences.Editor editor;

    private static SharedPreferences preferences() {
        return Helpchatter.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(String key, int value) {
        if (editor == null) {
            editor = preferences().edit();
        }
        editor.putInt(key, value);
    }

    /**
     * 0 when the key has no saved value.
     */
    public static int getInt(String key) {
        // Reads saved values only. Values that were put but not yet saved are not visible here.
        return preferences().getInt(key, 0);
    }

    public static void save() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
