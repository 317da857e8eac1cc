package com.rd.xpkuisdk.model;

import com.rd.xpkuisdk.musiclist.TransitionAdapter;

import java.util.ArrayList;

/**
 * The transition panel's lists, kept while the editor is open: the styles and the clips with the
 * transitions between them.
 */
public class ClipManager {
    private static ClipManager instance;
    private TransitionAdapter styleAdapter;
    private TransitionAdapter mediaAdapter;

    public static synchronized ClipManager getInstance() {
        if (instance == null) {
            instance = new ClipManager();
        }
        return instance;
    }

    public void setStyleAdapter(TransitionAdapter adapter) {
        styleAdapter = adapter;
    }

    public void setMediaAdapter(TransitionAdapter adapter) {
        mediaAdapter = adapter;
    }

    /** The clips and their transitions, in their order. */
    public ArrayList<FilterModel> getMediaItems() {
        return mediaAdapter != null ? mediaAdapter.getItems() : new ArrayList<FilterModel>();
    }
}
