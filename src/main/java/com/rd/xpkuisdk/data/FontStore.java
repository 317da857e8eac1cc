/*
 * Keeps the subtitle font list in memory and mirrors it as a JSON array under "fonts" in a private
 * preferences file. init loads the saved array, where each address is under "url". update replaces
 * the list from the server's reply, where the address is under "caption". setPath records a
 * downloaded file. update and setPath both write the whole list back. getFonts hands out the live
 * list itself, which init, release and update clear and refill in place.
 */
package com.rd.xpkuisdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpkuisdk.utils.ErrorLogger;
import com.rd.xpkuisdk.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The subtitle fonts: the server's list, and the file of each one downloaded, kept on the device
 * between editing sessions; opened by the editor (init) and let go with it.
 */
public class FontStore {
    public static class Font {
        public final String name;
        public final String url;
        /** The downloaded file, or null. */
        public String path;

        Font(String name, String url, String path) {
            this.name = name;
            this.url = url;
            this.path = path;
        }
    }

    private static FontStore instance;
    private SharedPreferences preferences;
    private final ArrayList<Font> fonts = new ArrayList<Font>();

    public static synchronized FontStore getInstance() {
        if (instance == null) {
            instance = new FontStore();
        }
        return instance;
    }

    /** Where the fonts go, ending in "/". */
    public static String getDirectory() {
        return FileUtils.getFolder("font");
    }

    public synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("fonts", Context.MODE_PRIVATE);
        // Clearing first means nothing is carried over by name, so each saved path comes only from
        // that entry's own "path".
        fonts.clear();
        read(preferences.getString("fonts", "[]"), "url");
    }

    public synchronized void release() {
        preferences = null;
        fonts.clear();
    }

    public ArrayList<Font> getFonts() {
        return fonts;
    }

    /**
     * Takes the server's list (JSON: code 200, data [{name, caption}]); a font already downloaded
     * keeps its file. Saves it.
     */
    public synchronized void update(String json) {
        try {
            JSONObject list = new JSONObject(json);
            if (list.getInt("code") == 200) {
                read(list.getJSONArray("data").toString(), "caption");
                // The list is saved only for code 200; any other code leaves the list and the
                // preferences as they were.
                save();
            }
        } catch (JSONException e) {
            ErrorLogger.log("fonts: " + e);
        }
    }

    /** The font's downloaded file. */
    public synchronized void setPath(Font font, String path) {
        // The font should be an entry of getFonts(); save writes only the listed fonts, so a path
        // set on any other object is not stored.
        font.path = path;
        save();
    }

    private void read(String json, String urlKey) {
        try {
            JSONArray data = new JSONArray(json);
            ArrayList<Font> read = new ArrayList<Font>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String name = item.getString("name");
                // Server items carry no "path", so their path is null unless a listed font of the
                // same name supplies one below.
                String path = item.optString("path", null);
                // If the old list held the same name twice, the later entry's path wins.
                for (Font font : fonts) {
                    if (font.name.equals(name)) {
                        path = font.path;
                    }
                }
                // A path is kept only while its file exists. A saved path to a deleted file
                // becomes null, so that font reads as not downloaded.
                read.add(new Font(name, item.getString(urlKey), path != null && new File(path).isFile() ? path : null));
            }
            // The list is swapped only after every item parsed, so one bad item leaves the old
            // list whole.
            fonts.clear();
            fonts.addAll(read);
        } catch (JSONException e) {
            ErrorLogger.log("fonts: " + e);
        }
    }

    private void save() {
        JSONArray data = new JSONArray();
        try {
            for (Font font : fonts) {
                data.put(new JSONObject().put("name", font.name).put("url", font.url).put("path", font.path));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // After release the list still changes in memory, but nothing is written until init runs
        // again.
        if (preferences != null) {
            preferences.edit().putString("fonts", data.toString()).apply();
        }
    }
}
