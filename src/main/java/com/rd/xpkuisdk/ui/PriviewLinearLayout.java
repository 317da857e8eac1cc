/*
 * While touch is off, every event is intercepted and consumed here, so no view inside reacts.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The part edit's content, whose touches are switched off while something is dragged over it.
 */
public class PriviewLinearLayout extends LinearLayout {
    private boolean touchEnabled = true;

    public PriviewLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When touch is off, super is not asked at all.
        return !touchEnabled || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while off keeps the rest of the gesture here.
        return !touchEnabled || super.onTouchEvent(event);
    }
}
