/*
 * Wraps the text a text picture was made from, so it can pass between screens in a Parcel.
 */
package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a text picture (ExtPhotoActivity) was made from, so that it can be edited again.
 */
public class ExtPicInfo implements Parcelable {
    private final String text;

    public ExtPicInfo(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The text is the only value written. createFromParcel reads that one string back, and a
        // null text comes back as null.
        out.writeString(text);
    }

    public static final Parcelable.Creator<ExtPicInfo> CREATOR = new Parcelable.Creator<ExtPicInfo>() {
        @Override
        public ExtPicInfo createFromParcel(Parcel in) {
            return new ExtPicInfo(in.readString());
        }

        @Override
        public ExtPicInfo[] newArray(int size) {
            return new ExtPicInfo[size];
        }
    };
}
