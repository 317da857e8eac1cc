/*
 * Shows one transition style as a list item and reports a tap to its listener with the item's id.
 * The icon comes from a resource or, for a downloaded style, from a file.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;

/**
 * A transition style in a style list; a tap chooses the style.
 */
public class TransitionStyleItem extends FilterModel {
    public interface StyleSelectListener {
        void onStyleSelected(int styleId);
    }

    private final TransitionStyle.StyleInfo styleInfo;
    private final StyleSelectListener listener;

    public TransitionStyleItem(Context context, TransitionStyle.StyleInfo styleInfo, int id, StyleSelectListener listener) {
        super(context, null, id, styleInfo.getIconResId(), styleInfo.getName());
        this.styleInfo = styleInfo;
        this.listener = listener;
        // A resource id of 0 marks a file icon, which replaces the empty resource given to the
        // base.
        if (styleInfo.getIconResId() == 0) {
            setIconPath(styleInfo.getIconPath());
        }
    }

    public TransitionStyle.StyleInfo getStyleInfo() {
        return styleInfo;
    }

    @Override
    public void onItemChosen() {
        // With a null listener a tap does nothing.
        if (listener != null) {
            listener.onStyleSelected(getId());
        }
    }
}
