/*
 * Writes an edited theme title back into its theme's configuration. saveTheme locates the file
 * from the title's theme, reads it, replaces the "text" of the entry at the title's index in the
 * "titles" array, and writes the whole JSON back. getInstance hands out one shared instance.
 */
package com.rd.xpkuisdk.theme.manager;

import com.rd.xpkuisdk.theme.model.ThemeInfo;
import com.rd.xpkuisdk.theme.model.title.ThemeTitleItem;
import com.rd.xpkuisdk.utils.DirectoryUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an edited theme title: its text goes into the theme's configuration.
 */
public class ThemeManager {
    private static ThemeManager instance;

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /** False when the configuration cannot be read or written. */
    public boolean saveTheme(ThemeTitleItem title) {
        ThemeInfo theme = title.getTheme();
        String path = theme.getDir() + theme.getFileName(".json");
        String config = DirectoryUtils.readFile(path);
        if (config == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(config);
            // getJSONObject throws when the index is past the array's end, so such a title gives
            // false; only "text" changes, and every other field is written back as read.
            json.getJSONArray("titles").getJSONObject(title.getIndex()).put("text", title.getText());
            return DirectoryUtils.writeFile(path, json.toString());
        } catch (JSONException e) {
            return false;
        }
    }
}
