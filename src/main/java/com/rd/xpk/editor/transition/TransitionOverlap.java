/*
 * Cross-fades two still clips at fit mode 0. Neither rect moves: both use start rects with a null
 * end rect. Only the fade arguments differ, with the first clip's duration in its second fade
 * argument and the second clip's duration in its first. The first rect falls back from the output
 * rect, to the source rect, to the full frame. The second rect falls back from the source rect to
 * the full frame.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionOverlap extends Transition {

    public static final Parcelable.Creator<TransitionOverlap> CREATOR = new Parcelable.Creator<TransitionOverlap>() {

        @Override
        public TransitionOverlap createFromParcel(Parcel in) {
            TransitionOverlap obj = new TransitionOverlap();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionOverlap[] newArray(int size) {
            return new TransitionOverlap[size];
        }
    };

    private TransitionOverlap() {
    }

    public TransitionOverlap(ImageObject first, ImageObject second, int duration) {
        super(first, second);

        setDuration(duration);
        setupSource(first, second);
        setupTiming(first, second);
    }

    public void setDuration(int duration) {
        this.duration = Math.max(duration, 300);
    }

    @Override
    public Transition createWith(ImageObject first, ImageObject second) {
        return (new TransitionOverlap(first, second, duration));
    }

    @Override
    protected boolean apply(EnhanceVideoEditor editor) {
        getFirst().setFitMode(0);

        Rect rect = getFirstImage(true).getOutputRectOrEmpty();
        if (rect.isEmpty()) {
            rect = getFirstImage(true).getSourceRect();
        }

        if (rect.isEmpty()) {
            rect.set(0, 0, getWidth(), getHeight());
        }

        // The fade arguments are the reverse of the second clip's, which gives the two clips
        // opposite fades.
        getFirst().setFadeInOut(0, getFirst().getDuration());
        getFirst().setRects(rect, null, getWidth(), getHeight());

        getSecond().setFitMode(0);

        // Unlike the first clip, the second skips the output rect and reads only its source rect.
        rect = getSecondImage(true).getSourceRect();
        if (rect.isEmpty()) {
            rect.set(0, 0, getWidth(), getHeight());
        }

        getSecond().setRects(rect, null, getWidth(), getHeight());
        getSecond().setFadeInOut(getSecond().getDuration(), 0);

        return true;
    }
}
