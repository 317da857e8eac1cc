package com.rd.xpkuisdk.data;

import android.content.Context;

/**
 * The editor's filters' store, opened with the editor and let go with it; it keeps nothing yet.
 */
public class FilterStore {
    private static FilterStore instance;

    public static synchronized FilterStore getInstance() {
        if (instance == null) {
            instance = new FilterStore();
        }
        return instance;
    }

    /**
     * Does nothing, as does release; the store holds no state to open or let go.
     */
    public void init(Context context) {
    }

    public void release() {
    }
}
