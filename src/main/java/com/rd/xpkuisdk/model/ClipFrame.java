package com.rd.xpkuisdk.model;

import android.graphics.Rect;

/**
 * One thumbnail shown in a timeline segment: the thumbnail of time `time`, its part src, drawn at
 * dst on the timeline.
 */
public class ClipFrame {
    public int time;
    /**
     * Both rects are kept as given, not copied; changing one moves what is drawn.
     */
    public Rect src;
    public Rect dst;

    public ClipFrame(int time, Rect src, Rect dst) {
        this.time = time;
        this.src = src;
        this.dst = dst;
    }
}
