package com.rd.xpkuisdk.utils;

import java.util.Locale;

/**
 * Times in milliseconds as the screens show them: "m:ss", "mm:ss", "mm:ss.t", "h:mm:ss".
 */
public class TimeFormat {

    /**
     * @param showTenths add the tenths of a second: "01:05.3"
     * @param padMinutes two-digit minutes: "01:05" instead of "1:05"
     */
    public static String format(long ms, boolean showTenths, boolean padMinutes) {
        // A negative time shows as zero, not as minus signs in the fields.
        if (ms < 0) {
            ms = 0;
        }
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        // Minutes within the hour: 3,725,400 ms is 3725 s, so 1 h, 2 min, 5 s gives "1:02:05".
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        String text;
        // With hours shown, padMinutes is ignored and minutes always take two digits.
        if (hours > 0) {
            text = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            text = String.format(Locale.US, padMinutes ? "%02d:%02d" : "%d:%02d", minutes, seconds);
        }
        if (showTenths) {
            // Tenths are cut off, not rounded: 65,399 ms gives "01:05.3".
            text += "." + (ms % 1000 / 100);
        }
        return text;
    }

    /**
     * "mm:ss".
     */
    public static String format(long ms) {
        return format(ms, false, true);
    }

    /**
     * The length of a stretch of time, whatever its sign (callers put "+" or "-" before it):
     * "m:ss.t".
     */
    public static String formatDuration(int ms) {
        // Widened to long before Math.abs, so Integer.MIN_VALUE cannot stay negative.
        return format(Math.abs((long) ms), true, false);
    }
}
