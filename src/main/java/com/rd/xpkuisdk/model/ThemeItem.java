/*
 * A fixed theme-list item whose icon switches between the normal and checked pictures its
 * ThemeIcon holds.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A fixed item of the theme list ("more themes", "no theme").
 */
public class ThemeItem extends FilterModel {
    private final ThemeIcon icon;

    public ThemeItem(Context context, ViewGroup parent, ThemeIcon icon, int index) {
        super(context, parent, index, icon.getIconRes(), icon.getLabel());
        this.icon = icon;
    }

    @Override
    public void setChecked(boolean checked) {
        // The icon for the new state is set before the base class handles the check.
        setIconRes(checked ? icon.getCheckedIconRes() : icon.getIconRes());
        super.setChecked(checked);
    }
}
