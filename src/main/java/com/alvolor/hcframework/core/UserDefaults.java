/*
 * Keeps app settings in one private SharedPreferences file, reached through static methods once
 * init has stored the preferences object and one cached editor. The typed put methods, remove and
 * clear only stage changes on that shared editor; those changes reach storage when synchronize or
 * putBundle calls apply. addToStringSet instead writes at once through a fresh editor. Getters
 * read stored values, so staged changes that are not yet applied are not seen. Before init, every
 * getter except getBundle and contains returns its default.
 */
package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDefaults {

    private static final String TAG = "HCFramework";

    private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.hcframework.core.UserDefaults";

    private static SharedPreferences PREFERENCES = null;
    private static SharedPreferences.Editor EDITOR = null;										// cached reference to preferences.edit()

    /**
     * Loads both references if either is missing. When both are already set, later calls change
     * nothing, even with another context.
     */
    public static void init(final Context context) {

        final boolean isPreferencesSet = PREFERENCES != null;
        final boolean isEditorSet = EDITOR != null;
        if (!isPreferencesSet || !isEditorSet) {
            PREFERENCES = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            EDITOR = PREFERENCES.edit();
        }
    }

    /**
     * Every put, remove, clear and synchronize method needs init to have run first, as EDITOR is
     * used without a null check.
     */
    public static void putBoolean(final String key, final boolean value) {

        EDITOR.putBoolean(key, value);
    }

    public static void putFloat(final String key, final float value) {

        EDITOR.putFloat(key, value);
    }

    public static void putInt(final String key, final int value) {

        EDITOR.putInt(key, value);
    }

    public static void putLong(final String key, final long value) {

        EDITOR.putLong(key, value);
    }

    public static void putString(final String key, final String value) {
        EDITOR.putString(key, value);
    }

    /**
     * Does nothing before init, or when the key or value is null. With maxRecords 3 and two stored
     * values, a third value is added, and a fourth is then refused.
     */
    public static void addToStringSet(final String key, final String value, final int maxRecords) {

        if (PREFERENCES == null) {
            return;
        }

        if (key == null) {
            return;
        }

        if (value == null) {
            return;
        }

        // A copy: the set that preferences hold must not be changed in place, or the edit is not
        // written. A full set of maxRecords takes no more values; a duplicate leaves it unchanged.
        final Set<String> preferencesStringSet = new HashSet<>(getStringSet(key));
        if (preferencesStringSet != null && preferencesStringSet.size() < maxRecords) {
            preferencesStringSet.add(value);
            PREFERENCES.edit().putStringSet(key, preferencesStringSet).apply();
        }
    }

    public static void putStringSet(final String key, final Set<String> value) {

        EDITOR.putStringSet(key, value);
    }

    /**
     * Stores the bundle as the text of one JSON object under key, and applies it at once together
     * with anything already staged on the shared editor. If JSONObject.put rejects a value, the
     * method logs the error and stores nothing.
     */
    public static void putBundle(final String key, final Bundle value) {
        final JSONObject object = new JSONObject();
        try {
            for (final String bundleKey : value.keySet()) {
                object.put(bundleKey, value.get(bundleKey));
            }
        } catch (final JSONException exception) {
            Log.e(TAG, "putMap " + exception.getMessage());
            return;
        }

        EDITOR.putString(key, object.toString());
        EDITOR.apply();
    }

    /**
     * Parses the text stored by putBundle and puts every member back as a String, so a stored int
     * 7 comes back as "7". A missing key, or text that does not parse, makes the JSONObject
     * constructor throw, and then null is returned instead of a bundle.
     */
    public static Bundle getBundle(final String key) {
        final String jsonString = PREFERENCES.getString(key, "");
        final Bundle returnBundle = new Bundle();
        try {
            final JSONObject object = new JSONObject(jsonString);
            final Iterator<String> keysIterator = object.keys();

            while (keysIterator.hasNext()) {
                final String elementKey = keysIterator.next();

                returnBundle.putString(elementKey, object.getString(elementKey));
            }
        } catch (final JSONException exception) {
            Log.e(TAG, "getMap " + exception.getMessage());
            return null;
        }

        return returnBundle;
    }

    public static boolean getBoolean(final String key) {

        if (PREFERENCES != null) {
            return PREFERENCES.getBoolean(key, false);
        }
        return false;
    }

    public static boolean getBoolean(final String key, final boolean defaultValue) {

        if (PREFERENCES != null) {
            return PREFERENCES.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static float getFloat(final String key) {

        if (PREFERENCES != null) {
            return PREFERENCES.getFloat(key, 0);
        }
        return 0.0f;
    }

    public static int getInt(final String key) {

        if (PREFERENCES != null) {
            return PREFERENCES.getInt(key, 0);
        }
        return 0;
    }

    public static long getLong(final String key) {

        if (PREFERENCES != null) {
            return PREFERENCES.getLong(key, 0);
        }
        return 0;
    }

    public static String getString(final String key) {

        if (PREFERENCES != null) {
            return PREFERENCES.getString(key, null);
        }
        return null;
    }

    /**
     * Returns an empty set when the key is missing or init has not run. Callers that need to
     * change the result copy it first, as addToStringSet does.
     */
    public static Set<String> getStringSet(final String key) {

        Set<String> returnSet = new HashSet<>();
        if (PREFERENCES != null) {
            returnSet = PREFERENCES.getStringSet(key, new HashSet<String>());
        }
        return returnSet;
    }

    public static String getString(final String key, final String defaultValue) {

        if (PREFERENCES != null) {
            return PREFERENCES.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public static void remove(final String key) {
        EDITOR.remove(key);
    }

    /**
     * Writes all changes staged on the shared editor, without waiting for the write to finish.
     */
    public static void synchronize() {
        EDITOR.apply();
    }

    /**
     * Returns whether the preferences contain a value for the given key.
     *
     * @param key the key of the value you wish to query.
     * @return true if preferences contain a value for {@code key}, false if they do not.
     */
    public static boolean contains(final String key) {

        return PREFERENCES.contains(key);
    }

    public static void clear() {

        EDITOR.clear();
    }
}
