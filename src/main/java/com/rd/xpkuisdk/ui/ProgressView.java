package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A touch layer over the preview with a thin progress line at its foot. A horizontal drag reports
 * the distance it covers, in ms of the max across the view's width, and, while seeking is on, the
 * position it moves the progress to; a tap without a drag is a click, or inside the preview rect
 * shows that preview.
 */
public class ProgressView extends View {

    public interface ProgressListener {
        /** A drag begins. */
        void onPressDown();

        /** While seeking: the progress the drag has moved to. */
        void onSeek(int position);

        /** The drag ends. */
        void onRelease();

        void onClick();

        /** The drag's distance from where it began, in ms. */
        void onDrag(int delta);
    }

    public interface PreviewListener {
        void onShowPreview(View view, Rect rect);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private ProgressListener listener;
    private PreviewListener previewListener;
    private RectF previewRect;
    private boolean previewVisible;
    private boolean interactive = true;
    private boolean seeking = true;
    private int max;
    private int progress;
    private float downX;
    private int downProgress;
    private boolean dragging;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setPreviewListener(PreviewListener listener) {
        previewListener = listener;
    }

    /** The rect, in fractions of this view (as a theme's titles give it), that a tap opens as a preview while it is visible. */
    public void setPreviewRect(boolean visible, RectF rect) {
        previewVisible = visible && rect != null;
        // The fractions are scaled by the view's size at this call. A later size change does not
        // rescale the rect. Before layout, the rect is empty.
        previewRect = previewVisible ? new RectF(rect.left * getWidth(), rect.top * getHeight(), rect.right * getWidth(), rect.bottom * getHeight()) : null;
        invalidate();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /** Off: drags only report their distance and leave the progress where it is. */
    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to whatever lies below this layer.
        if (!interactive || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downProgress = progress;
                dragging = false;
                // Claiming the down is what brings the moves and the up that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // Movement within the touch slop is not a drag, so a slightly unsteady tap still
                // counts as a click or preview tap.
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    listener.onPressDown();
                }
                if (dragging && getWidth() > 0) {
                    // Pixels become ms at max per full width. For example, a width of 1000 px, a
                    // max of 60000 and dx = 250 px give 15000 ms. The distance is measured from
                    // the down point, so it never accumulates.
                    int delta = (int) (dx * max / getWidth());
                    listener.onDrag(delta);
                    if (seeking) {
                        // Kept in 0..max, counted from the progress at the down.
                        setProgress(Math.max(0, Math.min(max, downProgress + delta)));
                        listener.onSeek(progress);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    listener.onRelease();
                } else if (previewVisible && previewListener != null && previewRect.contains(event.getX(), event.getY())) {
                    Rect rect = new Rect();
                    previewRect.round(rect);
                    previewListener.onShowPreview(this, rect);
                } else {
                    listener.onClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    listener.onRelease();
                }
                dragging = false;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineHeight = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66ffffff);
        canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), paint);
        if (max > 0) {
            paint.setColor(0xffff7b23);
            // Progress past max draws a full line.
            canvas.drawRect(0, getHeight() - lineHeight, getWidth() * Math.min(1f, (float) progress / max), getHeight(), paint);
        }
        if (previewVisible) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineHeight / 2);
            paint.setColor(Color.WHITE);
            canvas.drawRect(previewRect, paint);
        }
    }
}
