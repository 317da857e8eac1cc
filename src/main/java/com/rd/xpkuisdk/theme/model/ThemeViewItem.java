package com.rd.xpkuisdk.theme.model;

import android.content.Context;
import android.view.ViewGroup;

import com.rd.xpkuisdk.model.FilterModel;

/**
 * A downloaded theme in the theme list: its icon over its name.
 */
public class ThemeViewItem extends FilterModel {

    public ThemeViewItem(Context context, ViewGroup parent, ThemeInfo theme, int index) {
        super(context, parent, index, 0, theme.getName());
        // The icon is the theme folder's icon.png.
        setIconPath(theme.getIconPath());
    }
}
