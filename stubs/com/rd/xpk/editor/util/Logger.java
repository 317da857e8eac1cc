/*
 * Stand-in for the engine's logger (the maker's native editor library, not part of this project):
 * writes to android.util.Log.
 */
package com.rd.xpk.editor.util;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
