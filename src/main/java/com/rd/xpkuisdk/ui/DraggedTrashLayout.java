package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The trash shown over the preview while a clip or a segment is dragged: dropped there, it is
 * deleted.
 */
public class DraggedTrashLayout extends FrameLayout {

    /**
     * Takes the attributes of a layout file; it adds nothing to FrameLayout.
     */
    public DraggedTrashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
