/*
 * Supplies the theme names in the order IThemeSession returns them, so a theme whose folder is
 * gone is not listed.
 */
package com.rd.xpkuisdk.fragment;

import com.rd.xpkuisdk.manager.IThemeSession;
import com.rd.xpkuisdk.theme.model.ThemeInfo;

import java.util.ArrayList;

/**
 * The themes library's page of the downloaded themes.
 */
public class MyDownloadThemeFragment extends MyDownloadFragment {

    @Override
    protected ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (ThemeInfo theme : IThemeSession.getInstance().getThemes()) {
            names.add(theme.getName());
        }
        return names;
    }
}
