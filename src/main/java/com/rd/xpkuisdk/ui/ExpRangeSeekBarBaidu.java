/*
 * Values are held as longs, and toX and toValue map between a value and an x across the width,
 * less one thumb radius at each end. The progress advances in a Runnable posted every 50 ms, which
 * adds the uptime really elapsed, so late ticks still count the right time; running and stopped
 * decide whether the chain goes on. A touch takes the nearer thumb, moves it within the range and
 * the other thumb, and reports to the listener.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The range bar of a song (in ms): two thumbs select the part to use, and a mark shows the playing
 * progress, which runs on its own clock between startProgress and pauseProgress and stops at the
 * end of the range.
 */
public class ExpRangeSeekBarBaidu extends RangeSeekBarBaidu<Long> {
    /**
     * Which thumb the current gesture holds, NONE between gestures.
     */
    private static final int NONE = 0, MIN = 1, MAX = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private OnRangeSeekBarChangeListener<Long> listener;
    /**
     * rangeMax starts at 1 so that rangeMax - rangeMin, a divisor in toX and toValue, is not zero
     * before setRangeValues.
     */
    private long rangeMin, rangeMax = 1, selectedMin, selectedMax = 1, progress;
    private boolean running, stopped;
    private long lastTick;
    private int pressedThumb = NONE;

    /**
     * A tick posts the next only while running and short of the end, so pauseProgress just clears
     * running and the pending tick returns without posting another. Example: lastTick 1000, now
     * 1052, progress 2000 becomes 2052.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            progress += now - lastTick;
            lastTick = now;
            // Reaching the end pins the progress to selectedMax and reports onStop once, as the
            // chain ends here.
            if (progress >= selectedMax) {
                progress = selectedMax;
                running = false;
                if (listener != null) {
                    listener.onStop();
                }
            } else {
                postDelayed(this, 50);
            }
            invalidate();
        }
    };

    public ExpRangeSeekBarBaidu(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Long> listener) {
        this.listener = listener;
    }

    /** The whole range; the selection becomes all of it. */
    public void setRangeValues(Long min, Long max) {
        rangeMin = min;
        // The range is at least one wide: min 5000 and max 5000 give rangeMax 5001.
        rangeMax = Math.max(max, min + 1);
        selectedMin = rangeMin;
        selectedMax = rangeMax;
        // A progress outside the new range is moved to its nearer end.
        progress = Math.max(rangeMin, Math.min(progress, rangeMax));
        invalidate();
    }

    public Long getSelectedMinValue() {
        return selectedMin;
    }

    public Long getSelectedMaxValue() {
        return selectedMax;
    }

    public void setSelectedMinValue(Long value) {
        // The min thumb stays between rangeMin and selectedMax: range 0 to 10000, selectedMax
        // 6000, value 8000 gives 6000.
        selectedMin = Math.max(rangeMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(Long value) {
        selectedMax = Math.min(rangeMax, Math.max(value, selectedMin));
        invalidate();
    }

    public void setProgressValue(Long value) {
        // Unlike the thumbs, the progress is stored unclamped.
        progress = value;
        invalidate();
    }

    /** Runs the progress from where it is; not after setStopped(true). */
    public void startProgress() {
        if (!running && !stopped) {
            running = true;
            // lastTick restarts here so the time spent paused is not added by the first tick.
            lastTick = SystemClock.uptimeMillis();
            removeCallbacks(tick); // a tick still pending from before a pause would run a second chain
            postDelayed(tick, 50);
        }
    }

    public void pauseProgress() {
        running = false;
    }

    /** Stops the progress and puts it back at the start of the selection. */
    public void stopProgress() {
        running = false;
        progress = selectedMin;
        invalidate();
    }

    /** A new song: the progress at the start of the selection, ready to run. */
    public void initProgress() {
        stopped = false;
        stopProgress();
    }

    /** true: the progress no longer runs (the player is gone). */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        // setStopped(false) does not restart the progress; startProgress must still be called.
        if (stopped) {
            running = false;
        }
    }

    private float toX(long value) {
        // Example: width 216 and thumbRadius 8 give a 200 pixel track; with range 0 to 10000,
        // value 2500 lands at x 8 + 50 = 58.
        float width = getWidth() - 2 * thumbRadius;
        return thumbRadius + width * (value - rangeMin) / (rangeMax - rangeMin);
    }

    private long toValue(float x) {
        // At least 1, so a view not yet laid out does not divide by zero.
        float width = Math.max(1, getWidth() - 2 * thumbRadius);
        // The inverse of toX: x 58 gives (58 - 8) / 200 * 10000 = 2500, then clamped into the
        // range.
        long value = rangeMin + (long) ((x - thumbRadius) / width * (rangeMax - rangeMin));
        return Math.max(rangeMin, Math.min(value, rangeMax));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(toX(rangeMin), y, toX(rangeMax), y, paint);
        paint.setColor(Color.rgb(255, 140, 0));
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(toX(progress), 0, toX(progress), getHeight(), paint);
        paint.setColor(Color.rgb(255, 140, 0));
        canvas.drawCircle(toX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toX(selectedMin));
                float toMax = Math.abs(x - toX(selectedMax));
                // A press more than two radii from both thumbs is refused, which leaves the rest
                // of the gesture to other views; on a tie the min thumb wins.
                if (Math.min(toMin, toMax) > 2 * thumbRadius) {
                    return false;
                }
                pressedThumb = toMin <= toMax ? MIN : MAX;
                // Keeps a scrolling parent from taking the thumb's drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onSeekStart(pressedThumb == MIN ? selectedMin : selectedMax);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == MIN) {
                    setSelectedMinValue(toValue(x));
                } else if (pressedThumb == MAX) {
                    setSelectedMaxValue(toValue(x));
                }
                if (pressedThumb != NONE && listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != NONE && listener != null) {
                    // The seek goes to selectedMin whichever thumb was moved.
                    listener.onSeekTo(selectedMin);
                }
                pressedThumb = NONE;
                return true;
            default:
                return true;
        }
    }
}
