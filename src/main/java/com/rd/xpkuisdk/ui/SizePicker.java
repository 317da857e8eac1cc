package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.lib.utils.CoreUtils;

/**
 * A ruler of word sizes, scrolled under the size timeline's middle line: its left end is the
 * smallest size, its right end the largest.
 */
public class SizePicker extends View {
    private static final float MIN_SIZE = 0.5F;
    private static final float MAX_SIZE = 3.0F;
    private static final int STEPS = 25;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int pickerWidth = CoreUtils.dpToPixel(250);

    public SizePicker(Context context) {
        this(context, null);
    }

    public SizePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(CoreUtils.dpToPixel(1));
    }

    /** The ruler's length in pixels. */
    public int getPickerWidth() {
        return pickerWidth;
    }

    /** Where the size lies on the ruler, in pixels from its left end. */
    public int getPosition(float size) {
        float clamped = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        // Sizes outside 0.5..3.0 are clamped. For example, 1.75 is halfway, which gives
        // pickerWidth / 2.
        return Math.round((clamped - MIN_SIZE) / (MAX_SIZE - MIN_SIZE) * pickerWidth);
    }

    /** The size at x pixels from the ruler's left end: {the size, the size as shown}. */
    public double[] getSize(int x) {
        // This is the inverse of getPosition, with x clamped to the ruler. For example, x =
        // pickerWidth / 2 gives 1.75.
        double size = MIN_SIZE + (MAX_SIZE - MIN_SIZE) * Math.max(0, Math.min(pickerWidth, x)) / pickerWidth;
        // The shown value is rounded to two decimals, e.g. 1.2345 gives 1.23.
        return new double[]{size, Math.round(size * 100) / 100.0};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        for (int i = 0; i <= STEPS; i++) {
            float x = (float) pickerWidth * i / STEPS;
            // There are 26 ticks, each 0.1 in size apart. Every fifth, at each 0.5, is drawn full
            // height.
            canvas.drawLine(x, i % 5 == 0 ? 0 : height / 2f, x, height, paint);
        }
    }
}
