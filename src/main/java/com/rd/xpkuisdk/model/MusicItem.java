package com.rd.xpkuisdk.model;

/**
 * A row of the soundtrack panel's song list: the song, the part of it used (start and end in ms),
 * its volume and whether it is the chosen one.
 */
public class MusicItem {
    private String name;
    private String path;
    private long duration;
    /**
     * start and end are ms within the song; the setters do not check that start comes before end
     * or that end is within the duration.
     */
    private long start;
    private long end;
    private int factor;
    private boolean checked;
    private String albumArt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /** The volume, 0 to 100. */
    public int getFactor() {
        return factor;
    }

    /**
     * Not limited to 0..100 here.
     */
    public void setFactor(int factor) {
        this.factor = factor;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Nothing here unchecks the other rows.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The picture of the song's album; none is known (null). */
    public String getAlbumArt() {
        return albumArt;
    }
}
