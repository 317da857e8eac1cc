/*
 * Carries the chosen song and the span of it to use between screens as a Parcelable. All fields
 * are fixed at construction.
 */
package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song chosen in the music library, with the part of it to use (start and end in ms), handed
 * back to the soundtrack panel.
 */
public class AudioMusicInfo implements Parcelable {
    private final String path;
    private final String name;
    private final int start;
    private final int end;
    private final int duration;

    public AudioMusicInfo(String path, String name, int start, int end, int duration) {
        this.path = path;
        this.name = name;
        this.start = start;
        this.end = end;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order path, name, start, end, duration must match the read order in
        // createFromParcel, since a Parcel holds values by position only.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioMusicInfo> CREATOR = new Parcelable.Creator<AudioMusicInfo>() {
        @Override
        public AudioMusicInfo createFromParcel(Parcel in) {
            // The values are read in the order writeToParcel wrote them, which is also the
            // constructor's parameter order.
            return new AudioMusicInfo(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public AudioMusicInfo[] newArray(int size) {
            return new AudioMusicInfo[size];
        }
    };
}
