package com.rd.xpkuisdk.manager;

/**
 * What the host app chooses about exported videos.
 */
public class ExportConfiguration {
    /** Folder of exported videos; empty: the SDK's temporary folder. */
    public String savePath = null;
    /** Longest exported video in milliseconds; 0 or less: no limit. */
    public int exportVideoDuration = 0;
    /** Picture shown at the end of each exported video; none when null or missing. */
    public String trailerPath = null;
    /**
     * How long the trailer picture is shown; 0 by default.
     */
    public int trailerDuration = 0;
    /** Megabits per second; -1: the engine chooses. */
    public double exportBitRate = -1.0;
}
