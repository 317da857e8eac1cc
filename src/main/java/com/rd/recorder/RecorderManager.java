package com.rd.recorder;

import android.util.Log;

/**
 * Reports the recorder's state to the log.
 */
final class RecorderManager {
    private static final String TAG = "RecorderManager";

    private RecorderManager() {
    }

    /** status: 1 the preview is open. */
    static void notifyStatus(int status, String message) {
        // Only logs; status 1 means the preview is open.
        Log.i(TAG, "status " + status + ": " + message);
    }

    static void onPreviewRestarted() {
        Log.i(TAG, "preview restarted");
    }
}
