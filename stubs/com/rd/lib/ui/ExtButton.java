/*
 * Replacement for the maker's UI library button (com.rd.lib.ui, not part of this project): the
 * title-bar and menu button of the SDK's layouts; its callers use only the Button API.
 */
package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ExtButton extends Button {

    public ExtButton(Context context) {
        super(context);
    }

    public ExtButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
