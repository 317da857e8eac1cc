/*
 * Maps times from 0 to duration onto a track inset by one handle width on each side. A touch near
 * a handle drags that handle, and the progress follows it; any other touch drags the progress
 * within the range. The listener is asked before each drag and may refuse it. It receives each
 * progress change while moving, and the range once the finger lifts.
 */
package com.rd.xpkuisdk.ui.extrangseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The trim bar: two handles over the clip's thumbnails and the progress between them. Pressing a
 * handle selects it (mode 1 start, 2 end) until the progress is pressed (mode 0), so that the
 * selected handle can then be fine-adjusted elsewhere.
 */
public class ExtRangeSeekbarPlus extends RangSeekBarBase {
    public int mode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    private int dragState;

    public ExtRangeSeekbarPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 16 * context.getResources().getDisplayMetrics().density;
    }

    private float toX(long value) {
        float track = getWidth() - 2 * handleWidth;
        // With width 332 and handleWidth 16 the track is 300, so value 5000 of duration 10000 maps
        // to 166; a duration of 0 puts everything at the left inset.
        return handleWidth + (duration > 0 ? track * value / duration : 0);
    }

    private long toValue(float x) {
        float track = getWidth() - 2 * handleWidth;
        // May return values outside 0..duration; the move step clamps them.
        return track > 0 ? Math.round((x - handleWidth) * duration / track) : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toStart = Math.abs(x - toX(rangeStart));
                float toEnd = Math.abs(x - toX(rangeEnd));
                int state = 3;
                // The nearer handle within one handle width wins; on a tie toStart < toEnd is
                // false, so the end handle is taken.
                if (Math.min(toStart, toEnd) <= handleWidth) {
                    state = toStart < toEnd ? 1 : 2;
                }
                mode = state == 3 ? 0 : state;
                // A refused drag leaves dragState 0, so moves are ignored and no range update is
                // sent.
                dragState = listener == null || listener.onDragState(state) ? state : 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                long value = toValue(x);
                if (dragState == 1) {
                    // The start stays within 0..rangeEnd, and the progress sits on the moved
                    // handle.
                    rangeStart = Math.max(0, Math.min(rangeEnd, value));
                    progress = rangeStart;
                } else if (dragState == 2) {
                    rangeEnd = Math.max(rangeStart, Math.min(duration, value));
                    progress = rangeEnd;
                } else if (dragState == 3) {
                    // The progress is held inside the current range.
                    progress = Math.max(rangeStart, Math.min(rangeEnd, value));
                } else {
                    return true;
                }
                invalidate();
                if (listener != null) {
                    listener.onProgressUpdate(progress);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragState != 0 && listener != null) {
                    listener.onRangeUpdate(rangeStart, rangeEnd, progress);
                }
                dragState = 0;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = toX(rangeStart);
        float end = toX(rangeEnd);
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, start, height, paint);
        canvas.drawRect(end, 0, getWidth(), height, paint);
        // The selected handle is drawn in the other colour; the start handle lies left of its
        // point and the end handle right of it, so both handles sit outside the range.
        paint.setColor(mode == 1 ? 0xffffc107 : 0xffff7b23);
        canvas.drawRect(start - handleWidth, 0, start, height, paint);
        paint.setColor(mode == 2 ? 0xffffc107 : 0xffff7b23);
        canvas.drawRect(end, 0, end + handleWidth, height, paint);
        paint.setColor(0xffffffff);
        float x = toX(progress);
        canvas.drawRect(x - 2, 0, x + 2, height, paint);
    }
}
