package com.rd.xpkuisdk.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an error to the log and appends it, with its time, to error.log in the SDK's folder.
 */
public class ErrorLogger {

    public static void log(String message) {
        Log.e("XpkSdk", message);
        try {
            // The file is opened in append mode and is never trimmed here. Before FileUtils.init,
            // the root is null and the NullPointerException is not caught.
            FileWriter writer = new FileWriter(FileUtils.getRootPath() + "error.log", true);
            try {
                // A new format is made on each call because SimpleDateFormat cannot be shared
                // across threads without locking.
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e("XpkSdk", "error.log not written", e);
        }
    }
}
