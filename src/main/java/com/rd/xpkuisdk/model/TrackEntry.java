package com.rd.xpkuisdk.model;

/**
 * The song of one row of a music list.
 */
public class TrackEntry {
    private DownloadMusicInfo info;

    public DownloadMusicInfo getInfo() {
        return info;
    }

    public void setInfo(DownloadMusicInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Gives the text "null" when no song is set, rather than throwing.
        return info != null ? info.getPath() : "null";
    }
}
