package com.rd.recorder;

import android.content.Intent;

/**
 * The broadcast that tells the result of a picture taken from the preview: EXTRA_RESULT is 1 when
 * the JPEG is saved at EXTRA_PATH, -1 when the save failed.
 */
final class PictureBroadcast {
    static final String ACTION = "com.rd.recorder.action.PICTURE_RESULT";
    static final String EXTRA_RESULT = "result";
    static final String EXTRA_PATH = "path";

    private PictureBroadcast() {
    }

    /**
     * Both extras are always put; the path is there even when the result is -1.
     */
    static Intent createResultIntent(int result, String path) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_PATH, path);
        return intent;
    }
}
