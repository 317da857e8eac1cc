/*
 * Draws a progress ring. setProgress stores the value and invalidates the view, and onDraw paints
 * a full dark gray circle as the track, then an orange arc over it whose sweep is proportional to
 * the value.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.rd.lib.utils.CoreUtils;

/**
 * A download's progress as a ring that fills clockwise.
 */
public class CircleProgressBarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;

    public CircleProgressBarView(Context context) {
        this(context, null);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CoreUtils.dpToPixel(3));
    }

    /** 0 to 100. */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the stroke width so the 3 dp stroke, drawn centered on the outline,
        // stays inside the view's bounds.
        float inset = paint.getStrokeWidth();
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.DKGRAY);
        canvas.drawOval(ring, paint);
        paint.setColor(Color.rgb(255, 140, 0));
        // The arc starts at -90 degrees, the top, and sweeps clockwise; dividing by 100f keeps the
        // sweep fractional, so progress 37 sweeps 133.2 degrees.
        canvas.drawArc(ring, -90, progress * 360 / 100f, false, paint);
    }
}
