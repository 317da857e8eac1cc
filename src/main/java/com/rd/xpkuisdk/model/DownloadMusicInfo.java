package com.rd.xpkuisdk.model;

/**
 * A song as the music lists show it: a file on the device, and for an online song where it was
 * downloaded from.
 */
public class DownloadMusicInfo {
    /**
     * 0 until set.
     */
    private long id;
    private String path;
    private String name;
    private String artist;
    private String album;
    /**
     * Where the song was downloaded from; the file itself is at path.
     */
    private String url;
    /**
     * A String: compare with equals.
     */
    private String musicId;
    private String tag;
    private long duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The song's file on the device. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The content server's id of an online song. */
    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** In ms. */
    public long getDuration() {
        return duration;
    }

    /**
     * Set by the caller; nothing here checks that it matches the file.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
