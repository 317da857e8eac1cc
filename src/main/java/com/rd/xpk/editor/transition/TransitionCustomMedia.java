/*
 * Plays a separate media file as the transition. The constructor creates a media object from the
 * path, rejects a failed creation, and installs that object as the first object. It then sets up
 * timing from the neighbouring clips and marks the transitionType long value as 1. In apply, each
 * object that is present is laid out at the frame size and trimmed to the shorter of its own
 * length and the transition's length. The path is stored so that createWith can rebuild the same
 * media for another clip pair.
 */
package com.rd.xpk.editor.transition;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionCustomMedia extends Transition {

    public static final Parcelable.Creator<TransitionCustomMedia> CREATOR = new Parcelable.Creator<TransitionCustomMedia>() {

        @Override
        public TransitionCustomMedia createFromParcel(Parcel in) {
            TransitionCustomMedia obj = new TransitionCustomMedia();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionCustomMedia[] newArray(int size) {
            return new TransitionCustomMedia[size];
        }
    };
    private String mediaPath;

    protected TransitionCustomMedia() {

    }

    public TransitionCustomMedia(String path, ImageObject first, ImageObject second, int duration) {
        super(first, second);

        // The cast means createMediaObject must return an ImageObject; any other type raises a
        // ClassCastException.
        ImageObject object = (ImageObject) EnhanceVideoEditor.createMediaObject(path);
        if (object == null) {
            throw new IllegalArgumentException("Illegal media path:" + path);
        }
        this.mediaPath = path;

        // A duration of zero or less takes the media's own length, still clamped. For example, 0
        // with a 2000 ms file gives 2000, and 0 with a 100 ms file gives 300.
        setDuration(duration <= 0 ? object.getDuration() : duration);

        setFirst(object, null);
        setupTiming(first, second);

        setLongValue(transitionType, 1L);
    }

    public void setDuration(int duration) {
        this.duration = Math.max(duration, 300);
    }

    @Override
    public Transition createWith(ImageObject first, ImageObject second) {
        // Passes the already clamped duration, so a copy never falls back to the media's own
        // length.
        return (new TransitionCustomMedia(mediaPath, first, second, getDuration()));
    }

    @Override
    public boolean apply(EnhanceVideoEditor editor) {
        if (getFirst() != null) {
            getFirst().applyLayout(getWidth(), getHeight(), editor);
            // Trims to the shorter length, for example a 2000 ms object in an 800 ms transition
            // gets the range 0..800.
            getFirst().setTimeRange(0, Math.min(getFirst().getDuration(), duration));
        }

        if (getSecond() != null) {
            getSecond().applyLayout(getWidth(), getHeight(), editor);
            getSecond().setTimeRange(0, Math.min(getSecond().getDuration(), duration));
        }

        return true;
    }
}
