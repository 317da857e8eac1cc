/*
 * Draws an orange marker line and a centred caption after the scroll view's children, so they lie
 * on top and the ruler content scrolls beneath a marker that stays put.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

/**
 * The word-size timeline: a size ruler scrolled under a middle line, with the chosen size written
 * over the line.
 */
public class TimeLine extends TimelineHorizontalScrollView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public TimeLine(Context context) {
        this(context, null);
    }

    public TimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(255, 140, 0));
        paint.setTextSize(CoreUtils.dpToPixel(12));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(CoreUtils.dpToPixel(2));
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The canvas here is shifted by the scroll, so adding getScrollX keeps the marker
        // getStartPadding pixels from the view's left edge however far the content is scrolled.
        float x = getScrollX() + getStartPadding();
        // The line begins 4 pixels below the caption's baseline, so it does not run through the
        // text drawn above it.
        canvas.drawLine(x, paint.getTextSize() + 4, x, getHeight(), paint);
        canvas.drawText(text, x, paint.getTextSize(), paint);
    }
}
