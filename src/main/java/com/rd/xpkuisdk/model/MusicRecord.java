package com.rd.xpkuisdk.model;

/**
 * A song used before, as MusicStore keeps it.
 */
public class MusicRecord {
    private final long id;
    private final String path;
    private final String name;
    private final long duration;
    /**
     * The only field not fixed at construction. Nothing here sets it, so it stays null.
     */
    private String artist;

    public MusicRecord(long id, String path, String name, long duration) {
        this.id = id;
        this.path = path;
        this.name = name;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /** Not kept by the history: null. */
    public String getArtist() {
        return artist;
    }

    /** In ms. */
    public long getDuration() {
        return duration;
    }
}
