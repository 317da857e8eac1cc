package com.rd.xpkuisdk.manager;

import android.text.TextUtils;

import com.rd.xpkuisdk.theme.model.ThemeInfo;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The themes downloaded from the content server (id, name, folder), listed in themes.json of the
 * theme folder.
 */
public class IThemeSession {
    private static IThemeSession instance;

    public static synchronized IThemeSession getInstance() {
        if (instance == null) {
            instance = new IThemeSession();
        }
        return instance;
    }

    private static String getListPath() {
        return FileUtils.getThemeDir() + "themes.json";
    }

    /** The downloaded themes whose folder is still there, oldest first (not yet read: ThemeInfo.load). */
    public synchronized ArrayList<ThemeInfo> getThemes() {
        ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();
        // No file reads as an empty list.
        String text = DirectoryUtils.readFile(getListPath());
        try {
            JSONArray array = new JSONArray(text != null ? text : "[]");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ThemeInfo theme = new ThemeInfo();
                theme.setId(item.getInt("id"));
                theme.setName(item.getString("name"));
                theme.setPath(item.getString("dir"));
                // Themes whose folder is gone are left out here and stay in the file until
                // saveTheme rewrites it without them.
                if (new File(theme.getDir()).isDirectory()) {
                    list.add(theme);
                }
            }
        } catch (JSONException e) {
            // One bad entry empties the whole list, and a later saveTheme then writes only its own
            // theme.
            list.clear();
        }
        return list;
    }

    /** Adds the theme, in place of one with its id. */
    public synchronized void saveTheme(int id, String name, String dir) {
        JSONArray array = new JSONArray();
        try {
            // Built from getThemes, so themes whose folder is gone drop out of the file.
            for (ThemeInfo saved : getThemes()) {
                if (saved.getId() != id) {
                    array.put(new JSONObject().put("id", saved.getId()).put("name", saved.getName()).put("dir", saved.getDir()));
                }
            }
            // Added last, so a theme saved again moves to the end as the newest.
            array.put(new JSONObject().put("id", id).put("name", name).put("dir", dir));
        } catch (JSONException e) {
            // Not expected: the names are constants and only whole numbers and strings are put.
            throw new IllegalStateException(e);
        }
        DirectoryUtils.writeFile(getListPath(), array.toString());
    }

    /** The downloaded theme of this content server id, or null. */
    public ThemeInfo findTheme(String id) {
        for (ThemeInfo theme : getThemes()) {
            // Compared as text, so "07" does not match the id 7.
            if (String.valueOf(theme.getId()).equals(id)) {
                return theme;
            }
        }
        return null;
    }

    /** The ids of the downloaded themes, separated by commas. */
    public String getThemeParam() {
        ArrayList<String> ids = new ArrayList<String>();
        for (ThemeInfo theme : getThemes()) {
            ids.add(String.valueOf(theme.getId()));
        }
        // An empty string when no theme is downloaded.
        return TextUtils.join(",", ids);
    }
}
