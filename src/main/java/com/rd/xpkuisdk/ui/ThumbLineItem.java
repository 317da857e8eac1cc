package com.rd.xpkuisdk.ui;

/**
 * One item (a voice-over clip, a doodle, a word) on the thumb line: its time range in ms and its
 * id, with the text shown on it.
 */
public class ThumbLineItem {
    public int start;
    public int end;
    /**
     * The id never changes, while start and end follow the user's moves.
     */
    public final int id;
    public String text = "";

    public ThumbLineItem(int start, int end, int id) {
        this.start = start;
        this.end = end;
        this.id = id;
    }
}
