package com.rd.xpkuisdk.manager;

import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.data.SpecialStyleData;
import com.rd.xpkuisdk.download.DownloadCache;
import com.rd.xpkuisdk.model.WordGroup;

import java.util.ArrayList;

/**
 * The word-effect styles in use: one list, filled from the device's saved styles and replaced by
 * the server's list when it is fetched. The panel's grid and the effect builder read the same list.
 */
public class SpecialStyleManager {
    private static SpecialStyleManager instance;
    private final ArrayList<WordGroup> styles = new ArrayList<WordGroup>();

    public static synchronized SpecialStyleManager getInstance() {
        if (instance == null) {
            instance = new SpecialStyleManager();
        }
        return instance;
    }

    /** The list, filled from the saved styles if it is empty. */
    public ArrayList<WordGroup> getCachedStyles() {
        // Returns the live list, not a copy: it changes when the server's list replaces it.
        loadStyles();
        return styles;
    }

    /** The server's style list (JSON), or null when it cannot be had. Not on the main thread. */
    public String requestStyleJson() {
        // contentServerUrl must end in "/" for the path to join onto it.
        return DownloadCache.getText(XpkSdk.getXpksdkService().getUIConfig().contentServerUrl + "special/list.json");
    }

    /**
     * While the list is cleared and refilled, readers of the live list see it empty or partly
     * filled.
     */
    public synchronized void clearStyles() {
        styles.clear();
    }

    public synchronized void addStyle(WordGroup style) {
        styles.add(style);
    }

    /**
     * The same list, without the fill from the saved styles.
     */
    public ArrayList<WordGroup> getStyles() {
        return styles;
    }

    /** Fills the empty list with the saved styles. */
    public synchronized void loadStyles() {
        // Only when empty, so a list from the server is never overwritten by the saved one.
        if (styles.isEmpty()) {
            styles.addAll(SpecialStyleData.getInstance().getLocalStyles());
        }
    }

    /** The style with the id, or null. */
    public synchronized WordGroup getStyle(int id) {
        // The first style with the id wins.
        for (WordGroup style : styles) {
            if (style.id == id) {
                return style;
            }
        }
        return null;
    }
}
