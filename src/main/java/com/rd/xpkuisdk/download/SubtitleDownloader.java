package com.rd.xpkuisdk.download;

/**
 * The subtitle style packages and fonts being downloaded, apart from the word effects'.
 */
public class SubtitleDownloader extends SpecialDownloader {
    /**
     * A separate instance, so its ids never block, or get cancelled with, the word-effect
     * downloads.
     */
    private static SubtitleDownloader instance;

    public static synchronized SubtitleDownloader getInstance() {
        if (instance == null) {
            instance = new SubtitleDownloader();
        }
        return instance;
    }
}
