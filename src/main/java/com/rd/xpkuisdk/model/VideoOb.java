/*
 * A clip of the part edit that can be passed in a Parcel, with public position fields read and
 * written directly. The copy constructor and the Parcel constructor both go through the full
 * constructor. The Parcel constructor reads the fields in the exact order writeToParcel writes
 * them.
 */
package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.MediaObject;

/**
 * One clip of the part edit with its trim: startTime..endTime on the timeline (ms, at the clip's
 * speed), startPos..endPos the same points in the source (time x speed), offset..totalLength the
 * part of the source that may be trimmed. kind 1 marks a text picture, described by extPicInfo.
 */
public class VideoOb implements Parcelable {
    public int startTime;
    public int endTime;
    public int startPos;
    public int endPos;
    public int offset;
    public int totalLength;
    public MediaObject media;
    public int kind;
    private float speed;
    private Parcelable extPicInfo;
    private int trimOffset;

    public VideoOb(int startTime, int endTime, int startPos, int endPos, int offset, int totalLength,
                   MediaObject media, float speed, int kind, Parcelable extPicInfo, int trimOffset) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startPos = startPos;
        this.endPos = endPos;
        this.offset = offset;
        this.totalLength = totalLength;
        this.media = media;
        this.speed = speed;
        this.kind = kind;
        this.extPicInfo = extPicInfo;
        this.trimOffset = trimOffset;
    }

    /**
     * Copies each field, but media and extPicInfo are the same objects as the other's, so a change
     * made through either clip shows in both.
     */
    public VideoOb(VideoOb other) {
        this(other.startTime, other.endTime, other.startPos, other.endPos, other.offset, other.totalLength,
                other.media, other.speed, other.kind, other.extPicInfo, other.trimOffset);
    }

    protected VideoOb(Parcel in) {
        // The order is six ints, media, speed, kind, extPicInfo and trimOffset, matching
        // writeToParcel; changing one side alone misreads every later field.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                (MediaObject) in.readParcelable(VideoOb.class.getClassLoader()), in.readFloat(), in.readInt(),
                in.readParcelable(VideoOb.class.getClassLoader()), in.readInt());
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Only the speed changes; startTime, endTime, startPos and endPos are not recomputed here.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getTrimOffset() {
        return trimOffset;
    }

    public void setTrimOffset(int trimOffset) {
        this.trimOffset = trimOffset;
    }

    public Parcelable getExtPicInfo() {
        return extPicInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(startPos);
        dest.writeInt(endPos);
        dest.writeInt(offset);
        dest.writeInt(totalLength);
        dest.writeParcelable(media, flags);
        dest.writeFloat(speed);
        dest.writeInt(kind);
        dest.writeParcelable(extPicInfo, flags);
        dest.writeInt(trimOffset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this to rebuild a VideoOb from a Parcel through the protected constructor.
     */
    public static final Creator<VideoOb> CREATOR = new Creator<VideoOb>() {
        @Override
        public VideoOb createFromParcel(Parcel in) {
            return new VideoOb(in);
        }

        @Override
        public VideoOb[] newArray(int size) {
            return new VideoOb[size];
        }
    };
}
