/*
 * Tests UserDefaults: puts are staged and become visible only after synchronize, remove and clear
 * take effect the same way, bundles are stored and read back with every value as a string, and a
 * string set is capped at a given size and written to the shared-preferences XML file.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.QueuedWork;
import android.os.Bundle;

import com.alvolor.hcframework.core.UserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a new UserDefaults bound to a fresh activity, so keys from earlier tests
        // are gone.
        activity = UnityGame.start();
    }

    @Test
    public void valuesAreStagedUntilSynchronize() {
        UserDefaults.putString("name", "Ann");
        UserDefaults.putInt("level", 7);
        UserDefaults.putBoolean("music", true);
        // Nothing is readable before synchronize: contains is still false right after the put.
        assertFalse(UserDefaults.contains("name"));

        UserDefaults.synchronize();
        assertEquals("Ann", UserDefaults.getString("name"));
        assertEquals(7, UserDefaults.getInt("level"));
        assertTrue(UserDefaults.getBoolean("music"));

        UserDefaults.remove("name");
        UserDefaults.synchronize();
        assertFalse(UserDefaults.contains("name"));
        // A removed key falls back to the given default, here "none".
        assertEquals("none", UserDefaults.getString("name", "none"));

        UserDefaults.clear();
        UserDefaults.synchronize();
        // After clear and synchronize a missing int reads as 0.
        assertEquals(0, UserDefaults.getInt("level"));
    }

    @Test
    public void bundleComesBackAsStrings() {
        Bundle bundle = new Bundle();
        bundle.putInt("coins", 3);
        bundle.putString("hero", "knight");
        UserDefaults.putBundle("save", bundle);

        Bundle loaded = UserDefaults.getBundle("save");
        // The int 3 put into the bundle comes back as the string "3", so getInt on the loaded
        // bundle would not find it.
        assertEquals("3", loaded.getString("coins"));
        assertEquals("knight", loaded.getString("hero"));
        assertNull(UserDefaults.getBundle("missing"));
    }

    @Test
    public void stringSetHoldsAtMostMaxRecordsAndIsWritten() throws Exception {
        UserDefaults.addToStringSet("ids", "a", 2);
        UserDefaults.addToStringSet("ids", "b", 2);
        // The set already holds 2 records, the given maximum, so "c" is dropped and the first two
        // stay.
        UserDefaults.addToStringSet("ids", "c", 2);

        assertEquals(new HashSet<>(Set.of("a", "b")), UserDefaults.getStringSet("ids"));
        // Preference writes may still be pending in the background; waitToFinish blocks until they
        // are done, so the XML file below is complete.
        QueuedWork.waitToFinish();
        // The file is named after UserDefaults' full class name, and each string in the set is an
        // element's text, hence the search for ">a<".
        String file = new String(Files.readAllBytes(new File(activity.getDataDir(),
                "shared_prefs/com.alvolor.hcframework.core.UserDefaults.xml").toPath()));
        assertTrue(file, file.contains(">a<") && file.contains(">b<"));
    }
}
