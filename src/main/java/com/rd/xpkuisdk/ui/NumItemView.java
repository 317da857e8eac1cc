/*
 * onDraw paints a disk in the border colour, then a smaller disk coloured by the selected state,
 * and the number only while selected and above zero.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.xpkuisdk.R;

/**
 * The badge of a chosen grid cell: a round mark with the cell's number in the order of choice.
 */
public class NumItemView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;

    public NumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    public void setNumber(int number) {
        this.number = number;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so the circle fits: a 40 by 30 view gives radius 15.
        float radius = Math.min(cx, cy);
        paint.setColor(getResources().getColor(R.color.select_badge_border));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(getResources().getColor(isSelected() ? R.color.select_accent : R.color.select_badge_off));
        // The inner disk at 85% leaves a ring of the border colour around it.
        canvas.drawCircle(cx, cy, radius * 0.85f, paint);
        if (isSelected() && number > 0) {
            paint.setColor(getResources().getColor(R.color.select_text));
            paint.setTextSize(radius);
            // ascent is negative and descent positive, so subtracting their mean centres the
            // glyphs: ascent -11 and descent 3 put the baseline at cy + 4.
            canvas.drawText(String.valueOf(number), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
