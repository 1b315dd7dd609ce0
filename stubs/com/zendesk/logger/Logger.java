// Stand-in for the Zendesk SDK 1.x class com.zendesk.logger.Logger: only the members this app calls.
package com.zendesk.logger;

import android.util.Log;

/**
 * Writes the SDK's log lines to logcat. Logging can be switched off as a whole.
 */
public final class Logger {

    private static volatile boolean sLoggable = true;

    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
    }

    public static boolean isLoggable() {
        return sLoggable;
    }

    public static void d(String tag, String message) {
        if (sLoggable) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        if (sLoggable) {
            Log.w(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        if (sLoggable) {
            Log.e(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (sLoggable) {
            Log.e(tag, String.valueOf(message), throwable);
        }
    }
}
