/*
 * Replacement for the maker's UI library layout (com.rd.lib.ui, not part of this project): the
 * player's bottom menu; its callers use only the RelativeLayout API.
 */
package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout {

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    public RotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
