/*
 * Whether a drag is under way is the bitmap alone: startDrag sets it and both drop and cancel
 * clear it, so once it is null the view refuses touches and draws nothing. The rect starts where
 * startDrag puts it and moves by each step of the finger, not to the finger itself.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The picture of a dragged clip or segment, following the finger over the screen; released above
 * the preview's centre line (over the trash) it is dropped, anywhere else the drag is cancelled.
 * Its touches come from the PriviewLayout that holds it.
 */
public class DraggedView extends View {

    public interface DragListener {
        void onDrop();

        void onDragCancel();
    }

    public interface MoveListener {
        void onMove(int x, int y);
    }

    private DragListener dragListener;
    private MoveListener moveListener;
    private Bitmap bitmap;
    private final Rect rect = new Rect();
    private int previewCenterY;
    private float lastX;
    private float lastY;

    public DraggedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setMoveListener(MoveListener listener) {
        moveListener = listener;
    }

    public void setPreviewCenterY(int y) {
        previewCenterY = y;
    }

    /** Shows the picture at left, top, right, bottom; the next touches move it. */
    public void startDrag(Bitmap bitmap, int left, int top, int right, int bottom) {
        this.bitmap = bitmap;
        rect.set(left, top, right, bottom);
        // -1 marks that no move has been seen yet, so the first ACTION_MOVE only records the
        // finger instead of jumping the picture by its distance from coordinates kept from an
        // earlier drag.
        lastX = -1;
        invalidate();
    }

    public void cancelDrag() {
        // Only a drag that was under way reports onDragCancel, so a second call, or one with
        // nothing dragged, reports nothing.
        boolean dragging = bitmap != null;
        bitmap = null;
        invalidate();
        if (dragging && dragListener != null) {
            dragListener.onDragCancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when nothing is dragged lets the touch go on to other views.
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (lastX >= 0) {
                    // The rect moves by the finger's step, truncated: lastX 100 and x 112.7 shift
                    // it by 12 pixels.
                    rect.offset((int) (x - lastX), (int) (y - lastY));
                    invalidate();
                }
                lastX = x;
                lastY = y;
                // The listener gets the finger in this view's coordinates, after the picture has
                // moved.
                if (moveListener != null) {
                    moveListener.onMove((int) x, (int) y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The comparison is strict: with previewCenterY 400, a release at y 350 drops and
                // one at y 400 cancels.
                if (y < previewCenterY) {
                    // The picture is cleared before onDrop runs, so a startDrag made inside the
                    // listener is not undone afterwards.
                    bitmap = null;
                    invalidate();
                    if (dragListener != null) {
                        dragListener.onDrop();
                    }
                } else {
                    cancelDrag();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so one recycled during a drag is skipped; the whole
        // bitmap is scaled into rect.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, rect, null);
        }
    }
}
