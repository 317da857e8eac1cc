package com.rd.xpkuisdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.utils.ErrorLogger;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.SpecialUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The subtitle styles: the list in use, kept on the device between editing sessions (which are
 * downloaded and where), opened by the editor (init) and closed with it.
 */
public class SubtitleStyleStore {
    private static SubtitleStyleStore instance;
    private SharedPreferences preferences;
    private final ArrayList<WordGroup> styles = new ArrayList<WordGroup>();

    public static synchronized SubtitleStyleStore getInstance() {
        if (instance == null) {
            instance = new SubtitleStyleStore();
        }
        return instance;
    }

    /** Where the subtitle packages and their icons (subtitle_icons/) go, ending in "/". */
    public static String getDirectory() {
        return FileUtils.getFolder("subtitle");
    }

    /** Opens the saved styles, the downloaded ones read from their packages. */
    public synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("subtitle_styles", Context.MODE_PRIVATE);
        styles.clear();
        // Cleared first, so a second init does not add to the list already held.
        styles.addAll(SpecialUtils.fromJson(preferences.getString("styles", null), SpecialUtils.StyleType.subtitle));
    }

    public synchronized void close() {
        preferences = null;
        styles.clear();
    }

    /**
     * The list itself, not a copy, read without the lock; update replaces its contents.
     */
    public ArrayList<WordGroup> getStyles() {
        return styles;
    }

    /** The style with the id, or null. */
    public synchronized WordGroup getGroup(int id) {
        for (WordGroup style : styles) {
            if (style.id == id) {
                return style;
            }
        }
        return null;
    }

    /**
     * Takes the server's list (JSON: code 200, data [{name, caption, timeunix}], icon {name,
     * caption}) in the server's order; a style the device has downloaded stays so unless the server's
     * is newer. Saves it.
     *
     * @return the address of the icons' package while the device has none, else null
     */
    public synchronized String update(String json) {
        try {
            JSONObject list = new JSONObject(json);
            // Any other code leaves the list unchanged and unsaved.
            if (list.getInt("code") != 200) {
                return null;
            }
            JSONArray data = list.getJSONArray("data");
            ArrayList<WordGroup> updated = new ArrayList<WordGroup>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                WordGroup style = new WordGroup();
                style.name = item.getString("name");
                // The id is the name's hash, so a style keeps its id from list to list; two names
                // with the same hash match the first.
                style.id = style.name.hashCode();
                style.caption = item.getString("caption");
                // A missing timeunix reads as 0, so any downloaded copy counts as current against
                // it.
                style.timeUnix = item.optLong("timeunix");
                style.category = SpecialUtils.StyleType.subtitle;
                style.index = i;
                // The search runs over the old list, which stays in styles until the loop ends.
                WordGroup local = getGroup(style.id);
                // The device's object, with its download state, is kept while it is downloaded and
                // not older; only caption and position come from the server. Otherwise the
                // server's entry takes its place.
                if (local != null && local.downloaded && local.timeUnix >= style.timeUnix) {
                    local.caption = style.caption;
                    local.index = i;
                    style = local;
                }
                updated.add(style);
            }
            // Styles the server no longer lists are dropped. A parse error before this point
            // leaves the old list and saves nothing.
            styles.clear();
            styles.addAll(updated);
            save();
            // The icons count as present once the folder exists, whatever it holds.
            boolean hasIcons = new File(getDirectory(), "subtitle_icons").isDirectory();
            // A missing icon object throws after the list is saved, so the update stays and null
            // is returned.
            return hasIcons ? null : list.getJSONObject("icon").getString("caption");
        } catch (JSONException e) {
            ErrorLogger.log("subtitle styles: " + e);
            return null;
        }
    }

    public synchronized void save() {
        if (preferences != null) {
            preferences.edit().putString("styles", SpecialUtils.toJson(styles)).apply();
        }
    }
}
