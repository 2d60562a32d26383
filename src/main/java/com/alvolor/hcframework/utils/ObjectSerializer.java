/*
 * A contract for storing one object per named file under a Context and loading it back later.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;

/**
 * Saves an object to a named file and reads it back.
 */
public interface ObjectSerializer {

    void serialize(Context context, String fileName, Object object);

    /**
     * Returns null when the file is missing or cannot be read.
     */
    Object deserialize(Context context, String fileName);
}
