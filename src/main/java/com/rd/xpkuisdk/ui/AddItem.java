package com.rd.xpkuisdk.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.Transition;

/**
 * The gap before clip `index` of the part edit: the transition chosen there (type: 0 and -1 none,
 * else a transition style id) with its duration in ms, and the transition object built for the
 * two clips around it.
 */
public class AddItem implements Parcelable {
    public int type;
    public int duration;
    public Transition transition;
    private int index;

    /** No transition yet, 1000 ms when one is chosen. */
    public AddItem() {
        this(-1, 1000);
    }

    public AddItem(int type) {
        this(type, 1000);
    }

    public AddItem(int type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    protected AddItem(Parcel in) {
        this(in.readInt(), in.readInt());
        index = in.readInt();
        transition = in.readParcelable(AddItem.class.getClassLoader());
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(duration);
        dest.writeInt(index);
        dest.writeParcelable(transition, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AddItem> CREATOR = new Creator<AddItem>() {
        @Override
        public AddItem createFromParcel(Parcel in) {
            return new AddItem(in);
        }

        @Override
        public AddItem[] newArray(int size) {
            return new AddItem[size];
        }
    };
}
