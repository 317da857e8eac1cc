package com.rd.xpkuisdk.ui.extrangseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A range (start..end) and a progress on a 0..duration scale, in ms, told to a RangeListener as
 * the user moves them.
 */
public abstract class RangSeekBarBase extends View {

    public interface RangeListener {
        /** The drag ended: the range and the progress it left. */
        void onRangeUpdate(long left, long right, long progress);

        /** The progress moved (a handle drags the progress with it). */
        void onProgressUpdate(long progress);

        /**
         * A drag of 1 the start, 2 the end, 3 the progress begins; false refuses it.
         */
        boolean onDragState(int dragState);
    }

    /**
     * Null until setRangeListener is called, so code that tells it of a move must check it first.
     */
    protected RangeListener listener;
    protected long duration;
    protected long rangeStart;
    protected long rangeEnd;
    protected long progress;

    public RangSeekBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRangeListener(RangeListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing here clamps rangeStart, rangeEnd or progress to 0..duration, so a shorter duration
     * leaves them where they were.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        invalidate();
    }

    /**
     * Start is not checked against end, and the listener is not told; only a redraw follows.
     */
    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
        invalidate();
    }

    /** The first and last values of the array, when it holds two or more. */
    public void setRange(int[] range) {
        // A null or one-element array leaves the range as it was.
        if (range != null && range.length >= 2) {
            setRange(range[0], range[range.length - 1]);
        }
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeStart(long start) {
        rangeStart = start;
        invalidate();
    }

    public void setRangeEnd(long end) {
        rangeEnd = end;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }
}
