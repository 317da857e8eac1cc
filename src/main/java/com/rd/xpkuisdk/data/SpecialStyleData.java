package com.rd.xpkuisdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.utils.SpecialUtils;

import java.util.ArrayList;

/**
 * The word-effect styles the device keeps between editing sessions (their list entries, which are
 * downloaded and where), opened by the editor (init) and closed with it.
 */
public class SpecialStyleData {
    private static SpecialStyleData instance;
    private SharedPreferences preferences;

    public static synchronized SpecialStyleData getInstance() {
        if (instance == null) {
            instance = new SpecialStyleData();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("special_styles", Context.MODE_PRIVATE);
    }

    /**
     * Lets go of the preferences only; reads then behave as with nothing saved, and saves are
     * dropped.
     */
    public synchronized void close() {
        preferences = null;
    }

    /** The styles as last saved (empty while closed), the downloaded ones read from their packages. */
    public synchronized ArrayList<WordGroup> getLocalStyles() {
        // While closed, fromJson gets null, just as before anything was saved.
        String text = preferences != null ? preferences.getString("styles", null) : null;
        return SpecialUtils.fromJson(text, SpecialUtils.StyleType.special);
    }

    /** The server has a newer version of the style than the device's. */
    public boolean needsUpdate(WordGroup server, WordGroup local) {
        // Equal times count as current; only a strictly newer server copy needs fetching.
        return server.timeUnix > local.timeUnix;
    }

    public synchronized void saveStyles(ArrayList<WordGroup> styles) {
        if (preferences != null) {
            preferences.edit().putString("styles", SpecialUtils.toJson(styles)).apply();
        }
    }
}
