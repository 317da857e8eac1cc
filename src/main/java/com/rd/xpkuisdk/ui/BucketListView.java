/*
 * A ListView whose measured size can be pinned. setListSize stores a width and height in pixels
 * and requests a layout. onMeasure then replaces the spec of each side given a positive value with
 * an EXACTLY spec of that size.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the folder (bucket) popup; its size can be set in pixels (0: as the popup offers).
 */
public class BucketListView extends ListView {
    private int listWidth;
    private int listHeight;

    public BucketListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListSize(int width, int height) {
        listWidth = width;
        listHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A value of 0 or less keeps the parent's spec for that side, so width and height can be
        // pinned one at a time.
        if (listWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY);
        }
        if (listHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
