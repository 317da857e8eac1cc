package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that selects a range of values between two thumbs, with what it tells of its use.
 */
public abstract class RangeSeekBarBaidu<T extends Number> extends View {

    /**
     * Whatever T is, onSeekTo and onSeekStart give their value as a long.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /** The playing progress reached the end of the range. */
        void onStop();

        /** A thumb was let go; the range now starts at the value. */
        void onSeekTo(long value);

        /** A thumb was taken at the value. */
        void onSeekStart(long value);

        /** A thumb moved. */
        void onRangeSeekBarValuesChanged(RangeSeekBarBaidu<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBarBaidu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
