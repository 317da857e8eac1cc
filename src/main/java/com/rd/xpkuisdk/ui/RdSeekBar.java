package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that marks where the clips begin (the editor's event 201).
 */
public class RdSeekBar extends SeekBar {
    private final Paint paint = new Paint();
    private int[] segments;

    public RdSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffffffff);
    }

    /** The clips' start times, in the bar's units; null clears the marks. */
    public void setSegments(int[] segments) {
        this.segments = segments;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (segments == null || getMax() <= 0) {
            return;
        }
        // Marks sit on the track between the paddings. For example, a 500 px track with max 10000
        // puts time 2500 at 125 px past the left padding.
        int track = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each mark is 2 dp wide, in the middle third of the height.
        float half = getResources().getDisplayMetrics().density;
        for (int time : segments) {
            // A time of 0 gets no mark, since the bar's start already shows it.
            if (time > 0) {
                float x = getPaddingLeft() + (float) track * time / getMax();
                canvas.drawRect(x - half, getHeight() / 3f, x + half, getHeight() * 2 / 3f, paint);
            }
        }
    }
}
