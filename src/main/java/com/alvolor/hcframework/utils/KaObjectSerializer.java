/*
 * A lazily created single instance writes one object per file in the app's private storage with
 * Java serialization and reads it back. Write failures are only logged. Any file that cannot be
 * read gives null, so callers can tell a missing file from a corrupt one only through the log.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization into the app's private files.
 */
public class KaObjectSerializer implements ObjectSerializer {

    private static final String TAG = "HCFramework";

    private static KaObjectSerializer sharedInstance;

    public static KaObjectSerializer getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KaObjectSerializer();
        }
        return sharedInstance;
    }

    @Override
    public void serialize(Context context, String fileName, Object object) {
        // MODE_PRIVATE replaces any existing file of that name. An object that is not Serializable
        // makes writeObject throw NotSerializableException, an IOException, which is logged. The
        // try-with-resources closes the stream either way.
        try (ObjectOutputStream output = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            output.writeObject(object);
        } catch (IOException exception) {
            Log.e(TAG, "Unable to write " + fileName, exception);
        }
    }

    @Override
    public Object deserialize(Context context, String fileName) {
        try (ObjectInputStream input = new ObjectInputStream(context.openFileInput(fileName))) {
            return input.readObject();
        } catch (FileNotFoundException exception) {
            return null;
        } catch (IOException | ClassNotFoundException exception) {
            Log.e(TAG, "Unable to read " + fileName, exception);
            return null;
        }
    }
}
