package com.rd.xpkuisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The SDK's exits to its host app. Each one is a broadcast, limited to the host's own package,
 * that the host receives to show the video, open its own album or trimmer, or go to one of its
 * pages.
 */
public class Navigator {
    /** A video is finished: EXTRA_PATH, EXTRA_FROM_RECORD (it began on the host's record page). */
    public static final String ACTION_RESULT = "com.rd.xpkuisdk.action.RESULT";
    /** The host's album is wanted to add media; EXTRA_IMAGES_ONLY for pictures alone. */
    public static final String ACTION_OPEN_ALBUM = "com.rd.xpkuisdk.action.OPEN_ALBUM";
    /** The host's trimmer is wanted for EXTRA_START to EXTRA_END (milliseconds). */
    public static final String ACTION_OPEN_TRIMMER = "com.rd.xpkuisdk.action.OPEN_TRIMMER";
    /** The host's page EXTRA_PAGE is wanted. */
    public static final String ACTION_OPEN_PAGE = "com.rd.xpkuisdk.action.OPEN_PAGE";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_FROM_RECORD = "from_record";
    public static final String EXTRA_IMAGES_ONLY = "images_only";
    public static final String EXTRA_START = "start";
    public static final String EXTRA_END = "end";
    public static final String EXTRA_PAGE = "page";
    /**
     * The navigator holds no state, so one instance serves every screen.
     */
    private static final Navigator instance = new Navigator();

    public static Navigator getInstance() {
        return instance;
    }

    private void send(Context context, Intent intent) {
        // The SDK runs inside the host app, so its package name is the host's, and only the host's
        // receivers get the broadcast.
        intent.setPackage(context.getPackageName());
        // If the host registers no receiver for the action, nothing happens.
        context.sendBroadcast(intent);
    }

    public void openResult(Context context, String videoPath) {
        send(context, new Intent(ACTION_RESULT).putExtra(EXTRA_PATH, videoPath).putExtra(EXTRA_FROM_RECORD, false));
    }

    public void openResultFromRecord(Context context, String videoPath) {
        send(context, new Intent(ACTION_RESULT).putExtra(EXTRA_PATH, videoPath).putExtra(EXTRA_FROM_RECORD, true));
    }

    public void openAlbum(Activity activity) {
        // The same action as openImagePicker. EXTRA_IMAGES_ONLY tells the two apart.
        send(activity, new Intent(ACTION_OPEN_ALBUM).putExtra(EXTRA_IMAGES_ONLY, false));
    }

    public void openImagePicker(Activity activity) {
        send(activity, new Intent(ACTION_OPEN_ALBUM).putExtra(EXTRA_IMAGES_ONLY, true));
    }

    public void openTrimmer(Context context, int start, int end) {
        send(context, new Intent(ACTION_OPEN_TRIMMER).putExtra(EXTRA_START, start).putExtra(EXTRA_END, end));
    }

    public void openPage(Context context, int page) {
        send(context, new Intent(ACTION_OPEN_PAGE).putExtra(EXTRA_PAGE, page));
    }
}
