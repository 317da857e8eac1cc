/*
 * Keeps the list of downloaded transitions in a JSON file in the transition folder and reads the
 * file again on every call, holding nothing in memory. getTransitions is the one reader, and
 * saveTransition, findTransition and getTransitionParam all go through it. An entry whose project
 * file is gone is hidden from each of them and dropped from the file at the next save.
 */
package com.rd.xpkuisdk.manager;

import android.text.TextUtils;

import com.rd.xpkuisdk.model.TransitionInfo;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The transitions downloaded from the content server, listed in transitions.json of the
 * transition folder.
 */
public class TransitionSession {
    private static TransitionSession instance;

    public static synchronized TransitionSession getInstance() {
        if (instance == null) {
            instance = new TransitionSession();
        }
        return instance;
    }

    private static String getListPath() {
        return FileUtils.getTransitionDir() + "transitions.json";
    }

    /** The downloaded transitions whose APNG file is still there, oldest first. */
    public synchronized ArrayList<TransitionInfo> getTransitions() {
        ArrayList<TransitionInfo> list = new ArrayList<TransitionInfo>();
        String text = DirectoryUtils.readFile(getListPath());
        try {
            // A missing list file reads as an empty list.
            JSONArray array = new JSONArray(text != null ? text : "[]");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                TransitionInfo info = new TransitionInfo();
                info.setId(item.getLong("id"));
                info.setTransitionName(item.getString("name"));
                info.setIconPath(item.getString("icon"));
                info.setProjectPath(item.getString("project"));
                // Only the project file is checked; a missing icon file does not hide the entry.
                if (new File(info.getProjectPath()).exists()) {
                    list.add(info);
                }
            }
        } catch (JSONException e) {
            // A malformed entry empties the whole result, including entries read before it.
            list.clear();
        }
        return list;
    }

    /** Adds the transition, in place of one with its id. */
    public synchronized void saveTransition(TransitionInfo info) {
        JSONArray array = new JSONArray();
        try {
            // Rebuilds the file from the current list, so entries with a missing project file are
            // not written back.
            for (TransitionInfo saved : getTransitions()) {
                if (saved.getId() != info.getId()) {
                    array.put(toJson(saved));
                }
            }
            // The saved transition always goes last, so one that replaces an entry with its id
            // moves to the end.
            array.put(toJson(info));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        DirectoryUtils.writeFile(getListPath(), array.toString());
    }

    private static JSONObject toJson(TransitionInfo info) throws JSONException {
        return new JSONObject().put("id", info.getId()).put("name", info.getTransitionName())
                .put("icon", info.getIconPath()).put("project", info.getProjectPath());
    }

    /** The downloaded transition of this content server id, or null. */
    public TransitionInfo findTransition(String id) {
        for (TransitionInfo info : getTransitions()) {
            // Compares as text: an id of 12 matches "12" but not "012".
            if (String.valueOf(info.getId()).equals(id)) {
                return info;
            }
        }
        return null;
    }

    /** The ids of the downloaded transitions, separated by commas. */
    public String getTransitionParam() {
        ArrayList<String> ids = new ArrayList<String>();
        for (TransitionInfo info : getTransitions()) {
            ids.add(String.valueOf(info.getId()));
        }
        // Ids 3 and 7 give "3,7"; no transitions give an empty string.
        return TextUtils.join(",", ids);
    }
}
