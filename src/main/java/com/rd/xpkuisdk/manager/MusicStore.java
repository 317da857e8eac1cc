/*
 * Holds the song history in memory and mirrors it as one JSON array string under the key "records"
 * in a private preferences file. init must run first, since save writes through the preferences it
 * opens. getHistory hands out a copy, so callers cannot change the held list.
 */
package com.rd.xpkuisdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpkuisdk.model.MusicRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The songs used before (the history), newest first, kept in the app's preferences.
 */
public class MusicStore {
    private static MusicStore instance;
    /**
     * Ordered newest first; index 0 is the last song added.
     */
    private final ArrayList<MusicRecord> records = new ArrayList<MusicRecord>();
    private SharedPreferences preferences;

    public static synchronized MusicStore getInstance() {
        if (instance == null) {
            instance = new MusicStore();
        }
        return instance;
    }

    /** Reads the history of this app. */
    public synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("xpk_music_history", Context.MODE_PRIVATE);
        // A second init replaces what was held instead of adding to it.
        records.clear();
        try {
            JSONArray array = new JSONArray(preferences.getString("records", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.getJSONObject(i);
                records.add(new MusicRecord(record.getLong("id"), record.getString("path"),
                        record.optString("name", null), record.getLong("duration")));
            }
        } catch (JSONException e) {
            // One malformed entry drops the whole history, so no half-read list is kept.
            records.clear();
        }
    }

    /** Forgets the history read; init reads it again. */
    public synchronized void release() {
        records.clear();
    }

    /** A copy of the history, newest first. */
    public synchronized ArrayList<MusicRecord> getHistory() {
        return new ArrayList<MusicRecord>(records);
    }

    /** Puts the song first; an older record of the same file goes. */
    public synchronized void addHistory(String path, String name, long duration) {
        // The new id is one above the highest id held, at least 1, counting the record being
        // replaced. With ids 3 and 1 held and the file of id 1 added again, id becomes 4.
        long id = 1;
        // Walking from the end keeps removals from shifting the entries still to be visited.
        for (int i = records.size() - 1; i >= 0; i--) {
            id = Math.max(id, records.get(i).getId() + 1);
            if (records.get(i).getPath().equals(path)) {
                records.remove(i);
            }
        }
        records.add(0, new MusicRecord(id, path, name, duration));
        save();
    }

    public synchronized void deleteRecord(long id) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).getId() == id) {
                records.remove(i);
            }
        }
        save();
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (MusicRecord record : records) {
                // A null name leaves its key out of the object, and init reads that back as null
                // through optString.
                array.put(new JSONObject().put("id", record.getId()).put("path", record.getPath())
                        .put("name", record.getName()).put("duration", record.getDuration()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences.edit().putString("records", array.toString()).apply();
    }
}
