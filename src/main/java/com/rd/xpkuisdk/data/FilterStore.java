package com.rd.xpkuisdk.data;

import android.content.Context;

/**
 * The editor's filters' store, opened with the editor and let go with it: it holds the
 * application's context meanwhile.
 */
public class FilterStore {
    private static FilterStore instance;
    private Context context;

    public static synchronized FilterStore getInstance() {
        if (instance == null) {
            instance = new FilterStore();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void release() {
        context = null;
    }
}
