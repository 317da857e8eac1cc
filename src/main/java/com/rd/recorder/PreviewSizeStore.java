package com.rd.recorder;

import android.content.Context;

/**
 * Keeps the preview size, as shown on the display, per camera and display orientation.
 */
final class PreviewSizeStore {
    private static final String PREFS = "recorder_preview_size";

    private PreviewSizeStore() {
    }

    static void save(Context context, int cameraId, int orientation, int width, int height) {
        // The key is "<cameraId>_<orientation>" and the value is "<width>x<height>". apply()
        // writes in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(cameraId + "_" + orientation, width + "x" + height).apply();
    }
}
