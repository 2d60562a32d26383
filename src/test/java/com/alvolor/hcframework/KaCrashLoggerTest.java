/*
 * Tests KaCrashLogger's queue of crash logs sent to Unity. Logs go out one per send, the queue
 * survives a simulated restart only while the stored build key stays the same, and an uncaught
 * exception is recorded once and passed to the handler installed before it. setUp clears the
 * logger's shared instance and tearDown restores the default uncaught handler, so tests do not
 * leak into each other.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KaCrashLoggerTest {

    private static final String SEND = "HCFrameworkReceiver.OnSendCrashLog: ";

    /**
     * Captured when the test instance is built, before any test installs its own handler.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnityGame.start();
        UnityGame.setStatic(KaCrashLogger.class, "sharedInstance", null);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    /** A new start of the game: the plug-ins' statics are gone, the app's files stay. */
    private void restart() {
        // Clearing these statics makes UserDefaults and KaCrashLogger start again from the stored
        // preferences, the way a new process would.
        UnityGame.setStatic(UserDefaults.class, "PREFERENCES", null);
        UnityGame.setStatic(UserDefaults.class, "EDITOR", null);
        UnityGame.setStatic(KaCrashLogger.class, "sharedInstance", null);
        UserDefaults.init(activity);
        KaCrashLogger.init();
    }

    @Test
    public void queuedLogsReachUnityOneAtATime() {
        KaCrashLogger.init();
        KaCrashLogger.addTestCrashLog("first");
        KaCrashLogger.addTestCrashLog("second");

        // Only the first log is sent; the second waits in the queue.
        KaCrashLogger.sendQueuedLogs();
        assertEquals(SEND + "first\n", UnityGame.received());
        // Two finish calls followed by another send add exactly one line, "second", and the first
        // log is not sent again.
        KaCrashLogger.onSendCrashLogFinished();
        KaCrashLogger.onSendCrashLogFinished();
        KaCrashLogger.sendQueuedLogs();
        assertEquals(SEND + "first\n" + SEND + "second\n", UnityGame.received());
    }

    @Test
    public void queueSurvivesRestartOfTheSameBuildOnly() {
        KaCrashLogger.init();
        KaCrashLogger.addTestCrashLog("before restart");
        restart();
        KaCrashLogger.sendQueuedLogs();
        assertEquals(SEND + "before restart\n", UnityGame.received());

        // Storing another value under the version key makes the restart look like a new build.
        // received is unchanged afterwards, so the old queue is not sent.
        UserDefaults.putInt("com.kooapp.app.versionkey", 99);
        UserDefaults.synchronize();
        restart();
        KaCrashLogger.sendQueuedLogs();
        assertEquals(SEND + "before restart\n", UnityGame.received());
    }

    @Test
    public void firstUncaughtExceptionIsLoggedAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> passedOn.add(exception));
        KaCrashLogger.init();

        // Two threads crash one after the other. Only the first exception is passed on and logged,
        // as the count of 1 and the absence of "again" show.
        for (String reason : new String[] {"boom", "again"}) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(reason);
            });
            thread.start();
            thread.join();
        }

        assertEquals(1, passedOn.size());
        restart();
        KaCrashLogger.sendQueuedLogs();
        String log = UnityGame.received();
        // The saved log is lines of "key = value;", starting with logId 1 and including the build
        // version and the exception as the reason.
        assertTrue(log, log.startsWith(SEND + "logId = 1;\ndate = "));
        assertTrue(log, log.contains("\nbuildVersion = 1.0;\n"));
        assertTrue(log, log.contains("\nreason = java.lang.IllegalStateException: boom;\nstackTrace = \n"));
        assertFalse(log, log.contains("again"));
    }
}
