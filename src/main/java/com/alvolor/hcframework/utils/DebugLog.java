/*
 * Thin wrappers that pass a tag and message straight to android.util.Log at debug or info level.
 */
package com.alvolor.hcframework.utils;

import android.util.Log;

public final class DebugLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
