/*
 * Holds the scanned songs in memory and mirrors them as a JSON array string under the key "tracks"
 * in a private preferences file. init must run before addTracks or removeTrack, which write
 * through the preferences it opens. getTracks returns a copy.
 */
package com.rd.xpkuisdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.xpkuisdk.model.LocalTrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs that scans found on the device beyond its media database, kept in the app's
 * preferences.
 */
public class TrackManager {
    private static TrackManager instance;
    private final ArrayList<LocalTrack> tracks = new ArrayList<LocalTrack>();
    private SharedPreferences preferences;

    public static synchronized TrackManager getInstance() {
        if (instance == null) {
            instance = new TrackManager();
        }
        return instance;
    }

    /** Reads the songs this app found before. */
    public synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("xpk_music_tracks", Context.MODE_PRIVATE);
        // A second init replaces the held tracks instead of adding to them.
        tracks.clear();
        try {
            JSONArray array = new JSONArray(preferences.getString("tracks", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                tracks.add(new LocalTrack(track.getString("path"), track.optString("title", null),
                        track.optString("artist", null), track.optString("album", null), track.getLong("duration")));
            }
        } catch (JSONException e) {
            // Any malformed entry drops every track, not only that one.
            tracks.clear();
        }
    }

    public synchronized ArrayList<LocalTrack> getTracks() {
        return new ArrayList<LocalTrack>(tracks);
    }

    /** Remembers the songs a scan found. */
    public synchronized void addTracks(List<LocalTrack> found) {
        // The tracks are added as given, after those already held, with no check against paths
        // already held.
        tracks.addAll(found);
        save();
    }

    public synchronized void removeTrack(String title) {
        for (int i = tracks.size() - 1; i >= 0; i--) {
            // Matches by title, so every track with that title goes. A null title removes nothing,
            // yet the list is still saved.
            if (title != null && title.equals(tracks.get(i).getTitle())) {
                tracks.remove(i);
            }
        }
        save();
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (LocalTrack track : tracks) {
                // A null title, artist or album leaves its key out, and init reads that back as
                // null.
                array.put(new JSONObject().put("path", track.getPath()).put("title", track.getTitle())
                        .put("artist", track.getArtist()).put("album", track.getAlbum())
                        .put("duration", track.getDuration()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences.edit().putString("tracks", array.toString()).apply();
    }
}
