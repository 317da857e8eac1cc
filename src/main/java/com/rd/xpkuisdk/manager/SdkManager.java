package com.rd.xpkuisdk.manager;

import android.content.Context;

/**
 * Opens the SDK's stores of songs (history, downloads, found on the device) for a screen.
 */
public class SdkManager {
    private static final SdkManager instance = new SdkManager();

    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * Call before a screen uses the stores.
     */
    public void init(Context context) {
        MusicStore.getInstance().init(context);
        MusicManager.getInstance().init(context);
        TrackManager.getInstance().init(context);
    }
}
