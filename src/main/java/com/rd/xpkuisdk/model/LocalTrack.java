package com.rd.xpkuisdk.model;

/**
 * A song on the device, as the music library lists it.
 */
public class LocalTrack {
    private final String path;
    /**
     * Title, artist and album may be null: TrackManager reads them with optString(..., null).
     */
    private final String title;
    private final String artist;
    private final String album;
    private final long duration;

    public LocalTrack(String path, String title, String artist, String album, long duration) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** In ms; 0 when not known. */
    public long getDuration() {
        return duration;
    }
}
