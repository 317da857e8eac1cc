package com.rd.xpkuisdk.model;

/**
 * One picture of a style's animation: shown from its time (ms from the animation's start) on.
 */
public class GlyphFrame {
    /**
     * A frame shows until a later frame's time comes.
     */
    public int time;
    /** The picture's file. */
    public String path;

    public GlyphFrame(int time, String path) {
        this.time = time;
        this.path = path;
    }
}
