/*
 * Once setInterceptTouch(true) is called, every touch is taken from the children and passed to the
 * first DraggedView child, moved into that child's coordinates.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The part edit's root: while it intercepts touches (a drag runs) it hands them all to its
 * DraggedView child.
 */
public class PriviewLayout extends RelativeLayout {
    private boolean interceptTouch;

    public PriviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouch(boolean intercept) {
        interceptTouch = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return interceptTouch || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interceptTouch) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof DraggedView) {
                    // The event is shifted into the child's frame: a touch at 300, 500 over a
                    // child at 0, 100 reaches it as 300, 400.
                    event.offsetLocation(-child.getLeft(), -child.getTop());
                    return child.dispatchTouchEvent(event);
                }
            }
        }
        // Without interception, or with no DraggedView child, the layout handles the touch as
        // usual.
        return super.onTouchEvent(event);
    }
}
