package com.rd.xpkuisdk.model;

import com.rd.xpkuisdk.musiclist.TransitionAdapter;

import java.util.ArrayList;

/**
 * The transition panel's list of the clips with the transitions between them, kept while the editor
 * is open (the style list it is handed is not kept: nothing reads it).
 */
public class ClipManager {
    private static ClipManager instance;
    /**
     * Held by the static instance until another adapter is set.
     */
    private TransitionAdapter mediaAdapter;

    public static synchronized ClipManager getInstance() {
        if (instance == null) {
            instance = new ClipManager();
        }
        return instance;
    }

    public void setStyleAdapter(TransitionAdapter adapter) {
    }

    public void setMediaAdapter(TransitionAdapter adapter) {
        mediaAdapter = adapter;
    }

    /** The clips and their transitions, in their order. */
    public ArrayList<FilterModel> getMediaItems() {
        // Before an adapter is set, a new empty list.
        return mediaAdapter != null ? mediaAdapter.getItems() : new ArrayList<FilterModel>();
    }
}
