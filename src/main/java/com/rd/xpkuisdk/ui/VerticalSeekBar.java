/*
 * Draws a gray track, an orange fill from the bottom up to the progress, and a round thumb,
 * keeping one thumb radius clear at each end. A touch maps the finger's height straight to a
 * clamped progress. The listener is told the progress on every touch event, with start and stop
 * calls around each gesture.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An upright bar from 0 (bottom) to its maximum (top), set by dragging along it: a volume.
 */
public class VerticalSeekBar extends View {
    public interface OnProgressListener {
        void onProgressChanged(int progress);

        void onStartTracking();

        void onStopTracking();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private OnProgressListener listener;
    private int max = 100;
    private int progress;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setMax(int max) {
        // Clamped to at least 1 so toY and the touch mapping never divide by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setVerticalProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    private float toY(int value) {
        // Maps 0 to the bottom and max to the top, each inset by the thumb radius; for example,
        // height 100, radius 8, max 100 and value 50 give 100 - 8 - 84 * 50 / 100 = 50.
        return getHeight() - thumbRadius - (getHeight() - 2 * thumbRadius) * value / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(x, toY(max), x, toY(0), paint);
        paint.setColor(Color.rgb(255, 140, 0));
        canvas.drawLine(x, toY(progress), x, toY(0), paint);
        canvas.drawCircle(x, toY(progress), thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (listener != null) {
                listener.onStartTracking();
            }
        }
        // At least 1 pixel, so a view shorter than two thumb radii does not divide by zero.
        float height = Math.max(1, getHeight() - 2 * thumbRadius);
        // The inverse of toY: in the example above, a finger at y = 50 gives (100 - 8 - 50) / 84 *
        // 100 = 50; drags past either end are clamped by setVerticalProgress.
        setVerticalProgress(Math.round((getHeight() - thumbRadius - event.getY()) / height * max));
        if (listener != null) {
            // Reported on every event, including the down and the up, even when the value has not
            // changed.
            listener.onProgressChanged(progress);
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Comes after the final progress report, so the listener already holds the value
                // the gesture ended on.
                listener.onStopTracking();
            }
        }
        return true;
    }
}
