package com.rd.xpkuisdk.videoeditor.widgets;

import android.view.View;

/**
 * Hears the timeline scroll. A run of scroll changes is told as one begin, a progress for each
 * further change, and an end once the timeline has stood still for a moment.
 * x, y: the new scroll offset. appScroll: the app moved the timeline (scrollToPosition with true,
 * e.g. following playback), so the listener need not seek the player; false: the finger (or its
 * fling) moved it.
 */
public interface ScrollListener {
    /**
     * Exactly one begin opens each run; a run of one change gets no progress call at all.
     */
    void onScrollBegin(View view, int x, int y, boolean appScroll);

    void onScrollProgress(View view, int x, int y, boolean appScroll);

    /**
     * x, y: where the timeline came to rest.
     */
    void onScrollEnd(View view, int x, int y, boolean appScroll);
}
