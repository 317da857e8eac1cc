package com.rd.xpkuisdk.videoeditor.widgets;

/**
 * Hears the finger drag the timeline: it starts, moves it, and lifts (the listener then calls
 * TimelineHorizontalScrollView.finishScroll to stop the fling where the finger left it).
 */
public interface ScrollStateListener {
    void onScrollStart();

    void onScrollMove();

    /**
     * Sent on lift or cancel, and only if the finger moved the timeline during that touch.
     */
    void onScrollEnd();
}
