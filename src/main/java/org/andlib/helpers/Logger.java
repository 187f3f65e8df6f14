/*
 * Sends messages to android.util.Log under the tag "andlib" behind one static switch. Logging is
 * on until doNotLogUnlessDebuggable is called, and after that it stays on only if the application
 * is debuggable.
 */
package org.andlib.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * android.util.Log under one tag, silenced for builds that are not debuggable
 */
public class Logger {
    private static final String TAG = "andlib";

    /**
     * Shared by every caller in the process; the last call to doNotLogUnlessDebuggable sets it.
     */
    private static boolean enabled = true;

    /**
     * Silences every later call unless the application is debuggable.
     *
     * @param context
     */
    public static void doNotLogUnlessDebuggable(Context context) {
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * verbose log
     *
     * @param message
     */
    public static void v(String message) {
        if (enabled) {
            Log.v(TAG, message);
        }
    }

    /**
     * error log
     *
     * @param message
     */
    public static void e(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }
}
