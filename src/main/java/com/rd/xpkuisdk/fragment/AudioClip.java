package com.rd.xpkuisdk.fragment;

import com.rd.xpk.editor.modal.AudioObject;

/**
 * One voice-over clip of the dubbing panel: its recording and where it plays on the timeline (ms),
 * at its volume (0-100).
 */
public class AudioClip {
    private final int id;
    private final String path;
    private int start;
    private int end;
    /**
     * Half volume on the 0-100 scale until set.
     */
    private int volume = 50;

    public AudioClip(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public AudioClip(AudioClip other) {
        this(other.id, other.path);
        start = other.start;
        end = other.end;
        volume = other.volume;
    }

    public int getId() {
        return id;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** The recording as the engine plays it: at start..end of the timeline, at the volume. */
    public AudioObject getAudioObject() {
        // The length is end - start: start 2000 and end 5000 give 3000 ms.
        AudioObject audio = new AudioObject(path, end - start);
        audio.setTimelineRange(start, end);
        // The volume goes to the engine unchanged, on its 0-100 scale.
        audio.setFactor(volume);
        return audio;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioClip)) {
            return false;
        }
        AudioClip other = (AudioClip) o;
        // Every field counts, so a clip changed after a copy was made no longer equals that copy.
        return id == other.id && path.equals(other.path) && start == other.start && end == other.end
                && volume == other.volume;
    }

    @Override
    public int hashCode() {
        // Hashing on id alone agrees with equals; clips differing only in time or volume share a
        // hash.
        return id;
    }
}
