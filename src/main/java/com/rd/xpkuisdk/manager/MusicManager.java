/*
 * Holds the downloaded songs in memory and mirrors them as a JSON array under "songs" in private
 * preferences. init must run first: it loads the array and sets the preferences that saveMusic
 * writes to. getMusicInfo and getMusicId go through getMusicList, which hides songs whose file is
 * gone without dropping them from the stored list. saveMusic replaces any entry with the same
 * address and rewrites the whole array.
 */
package com.rd.xpkuisdk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rd.xpkuisdk.model.DownloadMusicInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The songs downloaded from the content server, kept in the app's preferences.
 */
public class MusicManager {
    private static MusicManager instance;
    private final ArrayList<DownloadMusicInfo> songs = new ArrayList<DownloadMusicInfo>();
    private SharedPreferences preferences;

    public static synchronized MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /** Reads the songs this app downloaded before. */
    public synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("xpk_music_downloads", Context.MODE_PRIVATE);
        songs.clear();
        try {
            // With nothing saved yet, the "[]" default gives an empty list.
            JSONArray array = new JSONArray(preferences.getString("songs", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject song = array.getJSONObject(i);
                // id, url, path and duration are required; musicId and name may be absent and then
                // read as null.
                songs.add(create(song.getLong("id"), song.getString("url"), song.getString("path"),
                        song.optString("musicId", null), song.optString("name", null), song.getLong("duration")));
            }
        } catch (JSONException e) {
            // One malformed entry drops every song, even those read before it. The preferences
            // stay unchanged until the next saveMusic overwrites them.
            songs.clear();
        }
    }

    /** The downloaded songs whose files are still on the device. */
    public synchronized ArrayList<DownloadMusicInfo> getMusicList() {
        ArrayList<DownloadMusicInfo> list = new ArrayList<DownloadMusicInfo>();
        for (DownloadMusicInfo song : songs) {
            // The check runs on every call, so deleting a file hides the song at once. The song
            // still stays in the list that saveMusic writes back.
            if (new File(song.getPath()).exists()) {
                list.add(song);
            }
        }
        return list;
    }

    /** The downloaded song of this address, or null. */
    public synchronized DownloadMusicInfo getMusicInfo(String url) {
        for (DownloadMusicInfo song : getMusicList()) {
            if (song.getUrl().equals(url)) {
                return song;
            }
        }
        return null;
    }

    /** The content server's ids of the downloaded songs, separated by commas. */
    public synchronized String getMidStr() {
        ArrayList<String> ids = new ArrayList<String>();
        for (DownloadMusicInfo song : getMusicList()) {
            ids.add(song.getMusicId());
        }
        return TextUtils.join(",", ids);
    }

    public synchronized void saveMusic(long id, String url, String localPath, String musicId, String name, long duration) {
        // Walking backwards keeps indexes valid while removing. Going forwards, removing index 2
        // would shift the next entry into 2, and the loop would skip it.
        for (int i = songs.size() - 1; i >= 0; i--) {
            if (songs.get(i).getUrl().equals(url)) {
                songs.remove(i);
            }
        }
        // The new entry goes last, so the list keeps the order of each address's latest save.
        songs.add(create(id, url, localPath, musicId, name, duration));
        JSONArray array = new JSONArray();
        try {
            for (DownloadMusicInfo song : songs) {
                // org.json's put with a null value removes the key, so a null musicId or name is
                // not written, and init reads it back as null.
                array.put(new JSONObject().put("id", song.getId()).put("url", song.getUrl()).put("path", song.getPath())
                        .put("musicId", song.getMusicId()).put("name", song.getName()).put("duration", song.getDuration()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // This depends on init having set the preferences.
        preferences.edit().putString("songs", array.toString()).apply();
    }

    private static DownloadMusicInfo create(long id, String url, String path, String musicId, String name, long duration) {
        DownloadMusicInfo song = new DownloadMusicInfo();
        song.setId(id);
        song.setUrl(url);
        song.setPath(path);
        song.setMusicId(musicId);
        song.setName(name);
        song.setDuration(duration);
        return song;
    }
}
