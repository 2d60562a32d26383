/*
 * Runs the help-desk server script as a python3 child process for the tests. start ends any
 * earlier server, launches a new one on a port the script picks, reads the port from its first
 * printed line and echoes the rest of its output to System.out, where UnityGame captures it. await
 * keeps running the Robolectric main looper until a condition holds, so callbacks posted by
 * requests on background threads can finish.
 */
package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * The help-desk server replacement for the tests and the example: stubs/helpdesk/server.py, started
 * fresh on a free port of this machine; the lines it prints go to System.out.
 */
public final class HelpDesk {

    /**
     * One server process at a time for the whole JVM; each start replaces it.
     */
    private static Process server;

    /** Starts a new server (ending the one before) and gives its URL. */
    public static String start() throws IOException {
        if (server == null) {
            // Hooked only on the first start; the hook reads the field at exit, so it ends
            // whichever server is current then.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        } else {
            server.destroy();
        }
        // The port argument 0 lets the server pick a free port; stderr is merged so its errors are
        // echoed too.
        server = new ProcessBuilder("python3", "stubs/helpdesk/server.py", "0").redirectErrorStream(true).start();
        BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, which must end with the port after the
        // last space.
        String first = printed.readLine();
        Thread echo = new Thread(() -> printed.lines().forEach(line -> System.out.println(line)));
        // A daemon thread, so the echo never keeps the JVM alive after the tests end.
        echo.setDaemon(true);
        echo.start();
        return "http://localhost:" + first.substring(first.lastIndexOf(' ') + 1);
    }

    /** Runs the main looper until the condition holds, while requests run in the background. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A 10-second limit; each pass sleeps 10 ms and then idles the looper so posted callbacks
        // run before the check.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
