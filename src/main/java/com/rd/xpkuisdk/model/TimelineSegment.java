package com.rd.xpkuisdk.model;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A piece of the clip on the split timeline: startTime..endTime on the timeline (ms),
 * clipStart..clipEnd in the source, drawn in rect with its frames.
 */
public class TimelineSegment {
    private int startTime;
    private int endTime;
    /**
     * Fixed: moving the segment changes its place on the timeline, never the part of the source it
     * shows.
     */
    private final int clipStart;
    private final int clipEnd;
    private final Rect rect;
    private final ArrayList<ClipFrame> frames = new ArrayList<ClipFrame>();

    public TimelineSegment(int startTime, int endTime, int clipStart, int clipEnd, Rect rect) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.clipStart = clipStart;
        this.clipEnd = clipEnd;
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getDuration() {
        return endTime - startTime;
    }

    public int getClipStart() {
        return clipStart;
    }

    public int getClipEnd() {
        return clipEnd;
    }

    public ArrayList<ClipFrame> getFrames() {
        return frames;
    }

    /** Moves the segment along the timeline by ms and px, frames included. */
    public void shift(int ms, int px) {
        // shift(500, 40) moves 0..2000 to 500..2500 and the rect 40 px right. The caller keeps ms
        // and px to the same scale.
        startTime += ms;
        endTime += ms;
        rect.offset(px, 0);
        for (ClipFrame frame : frames) {
            // The frames move with the rect so their pictures stay inside it.
            frame.dst.offset(px, 0);
        }
    }
}
