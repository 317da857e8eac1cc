package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.model.TransitionStyle;

/**
 * The gap before a clip of the part edit: the transition chosen there (type: an id of
 * VideoEditActivity.transitionStyles, whose 0 makes none; -1 none yet) with its duration in ms, and
 * the transition object built for the two clips around it.
 */
public class AddItem implements Parcelable {
    public int type;
    public int duration;
    public Transition transition;

    /** No transition yet, 1000 ms when one is chosen. */
    public AddItem() {
        this(-1, TransitionStyle.DEFAULT_DURATION);
    }

    public AddItem(int type) {
        this(type, TransitionStyle.DEFAULT_DURATION);
    }

    public AddItem(int type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    protected AddItem(Parcel in) {
        // Reads in the order writeToParcel writes: type, duration, then the transition.
        this(in.readInt(), in.readInt());
        transition = in.readParcelable(AddItem.class.getClassLoader());
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The gap's place in the list; nothing reads it, so it is not kept. */
    public void setIndex(int index) {
    }

    /** Builds the transition of this gap's type and duration from first to second (null for none). */
    public void buildTransition(ImageObject first, ImageObject second, Context context) {
        buildTransition(duration, first, second, context);
    }

    /** The same with another duration; 0 or less gives none. */
    public void buildTransition(int duration, ImageObject first, ImageObject second, Context context) {
        TransitionStyle style = VideoEditActivity.transitionStyles.get(type);
        // A type with no style (-1 or unknown) or a duration of 0 or less clears the transition;
        // otherwise it is built anew each call.
        transition = style != null && duration > 0 ? style.createTransition(first, second, duration, context.getAssets()) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(duration);
        // transition may be null; writeParcelable writes a null marker and readParcelable gives
        // null back.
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
