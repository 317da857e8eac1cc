/*
 * Replacement for the maker's UI library image view (com.rd.lib.ui, not part of this project): the
 * grid's item image; its callers use only the ImageView API.
 */
package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView extends ImageView {

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
