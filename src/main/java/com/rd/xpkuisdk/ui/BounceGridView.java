package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The pickers' grid: dragged past its first or last row it moves on a little and springs back.
 */
public class BounceGridView extends GridView {
    private final int maxBounce;

    public BounceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 40 dp in pixels: 80 at density 2.
        maxBounce = (int) (40 * context.getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical overscroll is bounded by maxBounce; the horizontal limit passes
        // through as given.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxBounce, isTouchEvent);
    }
}
