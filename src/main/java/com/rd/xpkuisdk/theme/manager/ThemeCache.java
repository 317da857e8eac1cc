package com.rd.xpkuisdk.theme.manager;

import com.rd.xpkuisdk.manager.IThemeSession;
import com.rd.xpkuisdk.theme.model.ThemeInfo;

import java.util.ArrayList;

/**
 * The downloaded themes read for the theme panel, kept until clear (after a download, or when the
 * editor closes).
 */
public class ThemeCache {
    private static ThemeCache instance;
    private ArrayList<ThemeInfo> themes;

    public static synchronized ThemeCache getInstance() {
        if (instance == null) {
            instance = new ThemeCache();
        }
        return instance;
    }

    /** The downloaded themes whose configuration can be read, oldest first. */
    public synchronized ArrayList<ThemeInfo> getThemes() {
        // Read once and kept: later calls return the same list until clear, and themes whose load
        // fails are left out.
        if (themes == null) {
            themes = new ArrayList<ThemeInfo>();
            for (ThemeInfo theme : IThemeSession.getInstance().getThemes()) {
                if (theme.load()) {
                    themes.add(theme);
                }
            }
        }
        return themes;
    }

    /**
     * The next getThemes reads the themes again.
     */
    public synchronized void clear() {
        themes = null;
    }
}
