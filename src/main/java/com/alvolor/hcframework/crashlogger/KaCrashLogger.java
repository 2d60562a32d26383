/*
 * Records crashes and test messages as formatted text, keeps them in a queue saved to a file
 * through the serializer, and hands them to the Unity side one at a time. init builds the single
 * instance, whose constructor installs an uncaught exception handler in front of the previous one.
 * setContext then reads the persisted log id counter and the package data, and may delete the
 * saved file after an app update, before loadLogs reads that file back. Sending is a handshake:
 * sendQueuedLogs posts the head of the queue, and onSendCrashLogFinished drops it, saves, and
 * posts the next.
 */
package com.alvolor.hcframework.crashlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.KaObjectSerializer;
import com.alvolor.hcframework.utils.ObjectSerializer;
import com.alvolor.hcframework.utils.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class KaCrashLogger {

    //region Private

    private static KaCrashLogger sharedInstance;

    private Context context = null;
    private String appPackageName = null;
    private String appVersionName = null;
    /**
     * Stays negative until setContext loads the persisted counter, and generateLogId hands out 0
     * while it is negative.
     */
    private int nextLogId = -10;
    private ObjectSerializer serializer = null;
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
    private String deviceModel = null;
    private SharedPreferences preferences = null;
    /**
     * Formatted logs in arrival order. Index 0 is the log being sent, and each change is written
     * back with saveLogs.
     */
    private ArrayList<String> queuedLogs = new ArrayList<>();
    private long sessionStartTime = 0;
    private String systemVersion = null;
    private int loggedCrashCount = 0;

    /**
     * Caps how many uncaught exceptions per process are logged and forwarded to the previous
     * handler.
     */
    private static final int MAX_LOGGED_CRASH_COUNT = 1;

    private static final String CRASH_LOGGER_QUEUED_LOGS_FILENAME = "kaCrashLogQueued.sav";
    private static final String PREFERENCE_FILE_NAME = "com.alvolor.hcframework.crashlogger.KaCrashLogger.pref";
    private static final String PREFERENCE_NEXT_LOG_ID_KEY = "NEXT_LOG_ID";
    /**
     * UserDefaults key under which the version code seen at the last start is kept.
     */
    private static final String DEFAULT_PREFS_VERSION_CODE = "com.kooapp.app.versionkey";
    private static final String SYSTEM_NAME = "Android";
    private static final String TAG = "HCFramework";
    private static final String UNITY_ON_SEND_LOG_FUNCTION = "OnSendCrashLog";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    //endregion

    public KaCrashLogger()
    {
        super();
        this.sessionStartTime = System.currentTimeMillis();
        this.systemVersion = Integer.toString(Build.VERSION.SDK_INT, 10);

        final String model = Build.MODEL;
        // Prefixes the manufacturer unless the model already starts with it (the check is
        // case-sensitive). Maker "maker" with model "m1" gives "maker m1", while model "maker m1"
        // is kept as it is.
        this.deviceModel = model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
        // The previous handler is saved before the new one is set, so handleUncaughtException can
        // pass the exception on to it.
        this.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, exception) ->
        {
            this.handleUncaughtException(thread, exception);
        });
    }

    /**
     * Only the first call has an effect. setContext and the serializer must be set before
     * loadLogs, which needs both, and the version check inside setContext may delete the file
     * before it is read. UserDefaults.init must already have run, since that check writes through
     * its shared editor.
     */
    public static void init()
    {
        if (sharedInstance == null) {
            sharedInstance = new KaCrashLogger();
            sharedInstance.setContext(Utilities.getInstance().getUnityActivity());
            sharedInstance.serializer = KaObjectSerializer.getSharedInstance();
            sharedInstance.loadLogs();
        }
    }

    //region Public

    public static void addTestCrashLog(String description)
    {
        // Queues the description as given, without any crash log fields, and saves the queue; init
        // must have run before this call.
        Log.d(TAG, "addTestCrashLog: deviceId=" + Utilities.getAndroidId() + ",description=" + description);
        sharedInstance.logCrash(description);
    }

    //endregion

    //region Private

    private static String generateExceptionStackTraceString(Throwable exception)
    {
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));

        return removeDuplicateStackTraceEntries(stringWriter.toString());
    }

    /**
     * printStackTrace puts each frame after a newline and a tab, so splitting there gives the
     * header and the frames. The LinkedHashSet keeps the first copy of each entry, in order:
     * "E\n\tat a\n\tat b\n\tat a" becomes "E\n\tat a\n\tat b".
     */
    private static String removeDuplicateStackTraceEntries(String stackTrace) {
        Set<String> uniqueEntries = new LinkedHashSet<>(Arrays.asList(stackTrace.split("\n\t")));
        StringBuilder uniqueStackTraceBuilder = new StringBuilder();
        boolean firstEntry = true;

        for (String uniqueEntry : uniqueEntries) {
            if (firstEntry) {
                firstEntry = false;
            } else {
                uniqueStackTraceBuilder.append("\n\t");
            }

            uniqueStackTraceBuilder.append(uniqueEntry);
        }

        return uniqueStackTraceBuilder.toString();
    }

    private void setContext(Context context)
    {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Falls back to 0 when nothing is stored, so generateLogId starts numbering at 1.
        this.nextLogId = this.preferences.getInt(PREFERENCE_NEXT_LOG_ID_KEY, 0);

        PackageInfo packageInfo = null;

        // Package data is looked up only while a name is unset. If the lookup fails, both names
        // fall back to an empty string.
        if ((appPackageName == null) || (appVersionName == null))
        {
            try {
                packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException exception) {
                Log.e(TAG, "KaCrashLogger: Name not found exception on context package", exception);
            }
        }

        if (appPackageName == null)
        {
            appPackageName = (packageInfo != null) ?
                    packageInfo.packageName:
                    "";
        }

        if (appVersionName == null)
        {
            appVersionName = (packageInfo != null) ?
                    packageInfo.versionName:
                    "";

            // Debug builds get a suffix, so version "1.2" is reported as "1.2d".
            if(Utilities.getInstance().isDebug())
            {
                appVersionName = appVersionName + "d";
            }
        }

        // Runs before loadLogs, so logs queued under an earlier app version are deleted before
        // they can be read.
        deletePreviousLogs();
    }

    private void deletePreviousLogs()
    {
        if (analyzeVersionCode())
        {
            boolean wasSuccessful = context.deleteFile(CRASH_LOGGER_QUEUED_LOGS_FILENAME);
            DebugLog.d(TAG, "KaCrashLogger: Old logs deleted : " + wasSuccessful);
        }
    }

    /**
     * Analyzes the app version code previously used and stores the new version code.
     *
     * @return
     * True if the version code changed, false otherwise
     *
     */
    private boolean analyzeVersionCode()
    {
        boolean versionChanged = false;

        if (context != null)
        {
            // UserDefaults returns 0 for a missing key, so the first start counts as a change.
            // With 0 stored and a version code of 12, the code stores 12 and returns true.
            int lastVersionCode = UserDefaults.getInt(DEFAULT_PREFS_VERSION_CODE);
            int newVersionCode;

            try
            {
                newVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
            catch (final PackageManager.NameNotFoundException exception)
            {
                exception.printStackTrace();
                newVersionCode = 0;
            }

            // A stored -1 counts as a change even when the new code equals it.
            if ((lastVersionCode == -1) || (lastVersionCode != newVersionCode))
            {
                UserDefaults.putInt(DEFAULT_PREFS_VERSION_CODE, newVersionCode);
                UserDefaults.synchronize();
                versionChanged = true;
            }
        }

        return versionChanged;
    }

    private int generateLogId()
    {
        int nextId = 0;

        // Before setContext, or while the counter is negative, the id is 0 and nothing is stored.
        // Otherwise the counter grows and is saved at once: a stored 4 gives this log the id 5 and
        // stores 5.
        if ((preferences == null) || (nextLogId < 0))
        {
            nextId = 0;
        }
        else
        {
            nextId = nextLogId+1;
            nextLogId = nextId;
            preferences.edit().putInt(PREFERENCE_NEXT_LOG_ID_KEY, nextLogId).apply();

            nextId = nextLogId;
        }

        return nextId;
    }

    private void logCrash(String log)
    {
        // Saved to the file at once, so a log added while the process is crashing is still there
        // at the next start.
        queuedLogs.add(log);
        saveLogs();
    }

    private void logCrash(KaCrashLog crashLog)
    {
        this.logCrash(crashLog.toString());
    }

    private void logCrash(Throwable exception)
    {
        KaCrashLog crashLog = new KaCrashLog();
        crashLog.appVersionName = this.appVersionName;
        crashLog.date = this.generateFormattedDate();
        crashLog.deviceId = Utilities.getAndroidId();
        crashLog.deviceModel = this.deviceModel;
        // Throwable.toString gives the class name, followed by the message when there is one.
        crashLog.errorDescription = exception.toString();
        crashLog.logId = this.generateLogId();
        crashLog.stackTrace = KaCrashLogger.generateExceptionStackTraceString(exception);
        crashLog.systemName = SYSTEM_NAME;
        crashLog.systemVersion = this.systemVersion;
        crashLog.timeSinceSessionStart = this.calculateSecondsSinceSessionStart();

        this.logCrash(crashLog);
    }

    /**
     * Holds the fields of one crash report; toString gives the text that is queued and sent.
     */
    private static class KaCrashLog
    {
        String appVersionName = "";
        String date = "";
        String deviceId = "";
        String deviceModel = "";
        String errorDescription = "";
        int logId = 0;
        String stackTrace = "";
        String systemName = "";
        String systemVersion = "";
        long timeSinceSessionStart = 0;

        @Override
        public String toString()
        {
            String finalFormattedString = "";

            // Builds "key = value;" lines. Some keys differ from the field names: buildVersion,
            // timeSpent (whole seconds), uid and reason. The stack trace starts on a line of its
            // own.
            finalFormattedString += String.format("logId = %d;", logId);
            finalFormattedString += String.format("\ndate = %s;", date);
            finalFormattedString += String.format("\nbuildVersion = %s;", appVersionName);
            finalFormattedString += String.format("\nmodel = %s;", deviceModel);
            finalFormattedString += String.format("\nsystemName = %s;", systemName);
            finalFormattedString += String.format("\nsystemVersion = %s;", systemVersion);
            finalFormattedString += String.format("\ntimeSpent = %s;", Long.toString(timeSinceSessionStart, 10));
            finalFormattedString += String.format("\nuid = %s;", deviceId);
            finalFormattedString += String.format("\nreason = %s;", errorDescription);
            finalFormattedString += String.format("\nstackTrace = \n%s;", stackTrace);

            return finalFormattedString;
        }
    }

    public static void sendQueuedLogs()
    {
        // Sends only the head of the queue, and the rest follow one at a time through
        // onSendCrashLogFinished. The head stays queued until that call, so a send that never
        // finishes is repeated by the next call here.
        if (sharedInstance.queuedLogs.size() > 0) {
            DebugLog.i(TAG, String.format("Sending %d crash logs to the server...", sharedInstance.queuedLogs.size()));

            String currentLog = sharedInstance.queuedLogs.get(0);
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, UNITY_ON_SEND_LOG_FUNCTION, currentLog);
        } else {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    public static void onSendCrashLogFinished()
    {
        // May only follow a send, because remove(0) throws on an empty queue. The head is removed
        // and the shorter queue saved before the next log goes out.
        sharedInstance.queuedLogs.remove(0);
        sharedInstance.saveLogs();

        if (sharedInstance.queuedLogs.size() > 0)
        {
            DebugLog.i(TAG, "Sending the next " + String.valueOf(sharedInstance.queuedLogs.size()) + " crash log");
            String currentLog = sharedInstance.queuedLogs.get(0);
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, UNITY_ON_SEND_LOG_FUNCTION, currentLog);
        }
        else
        {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    /**
     * Calculates the duration of the current session (in seconds) based on sessionStartTime
     * @return Returns the number of seconds since the start of the current session
     */
    private long calculateSecondsSinceSessionStart() {
        long endTime = System.currentTimeMillis();
        // Integer division drops the fraction, so 2500 ms gives 2 seconds, counted from the
        // construction of the instance.
        long secondsSpentInSession = (endTime - sessionStartTime) / 1000;
        return secondsSpentInSession;
    }

    private String generateFormattedDate()
    {
        // Locale.US keeps the digits Latin whatever the device locale is; Z adds a numeric zone
        // offset such as +0100.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        return dateFormat.format(new Date());
    }

    private void handleUncaughtException(Thread thread, Throwable exception)
    {
        // Only the first uncaught exception is logged and passed on; later ones in the same
        // process are neither logged nor forwarded. The log is saved before the previous handler
        // runs.
        if (loggedCrashCount < MAX_LOGGED_CRASH_COUNT) {
            loggedCrashCount++;
            logCrash(exception);
            defaultUncaughtExceptionHandler.uncaughtException(thread, exception);
        }
    }

    /**
     * Deserializes the file containing the error logs and stores them in memory
     */

    private void loadLogs()
    {
        if (this.context == null)
        {
            Log.e(TAG, "Unable to load crash log data. context not set.");
            return;
        }

        if (this.serializer == null)
        {
            Log.e(TAG, "Unable to load crash log data. serializer not set.");
            return;
        }

        // Keeps the empty queue unless the file holds a non-empty ArrayList whose first element is
        // a String. Only that first element is checked.
        Object deserialized = this.serializer.deserialize(this.context, CRASH_LOGGER_QUEUED_LOGS_FILENAME);

        if (deserialized != null) {
            if (deserialized instanceof ArrayList) {
                ArrayList<String> deserializedStringArray = (ArrayList<String>) deserialized;

                if ((deserializedStringArray.size() > 0) && (deserializedStringArray.get(0) instanceof String)) {
                    this.queuedLogs = deserializedStringArray;
                }
            }
        }
    }

    /**
     * Serializes the current in-memory error logs to the error log file
     */
    private void saveLogs() {
        if (this.context == null)
        {
            Log.e(TAG, "Unable to save crash log data. context not set.");
            return;
        }

        if (this.serializer == null)
        {
            Log.e(TAG, "Unable to save crash log data. serializer not set.");
            return;
        }

        // Writes the whole queue each time, under the same file name that loadLogs reads and
        // deletePreviousLogs removes.
        this.serializer.serialize(this.context, CRASH_LOGGER_QUEUED_LOGS_FILENAME, this.queuedLogs);
    }

    //endregion
}
