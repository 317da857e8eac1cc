package com.rd.xpkuisdk.model;

/**
 * A part of a style's animation, in ms from its start: the first part plays once, a middle part
 * repeats, a last part ends the word.
 */
public class WordSpan {
    private final int start;
    private final int end;

    public WordSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Ms between start and end, e.g. 200 to 1200 gives 1000; nothing keeps end after start.
     */
    public int getDuration() {
        return end - start;
    }
}
