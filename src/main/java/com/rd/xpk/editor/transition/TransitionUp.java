/*
 * Slides upward, mirroring TransitionDown: the first image moves up out of the frame while the
 * second rises from below to its resting rect, both at fit mode 1. The first image's top edge sets
 * both shifts. When neither its output rect nor its source rect is set, the fallback rect uses the
 * image's own size instead of the frame size.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionUp extends Transition {

    public static final Parcelable.Creator<TransitionUp> CREATOR = new Parcelable.Creator<TransitionUp>() {

        @Override
        public TransitionUp createFromParcel(Parcel in) {
            TransitionUp obj = new TransitionUp();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionUp[] newArray(int size) {
            return new TransitionUp[size];
        }
    };

    private TransitionUp() {
    }

    public TransitionUp(ImageObject first, ImageObject second, int duration) {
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
        return (new TransitionUp(first, second, duration));
    }

    @Override
    protected boolean apply(EnhanceVideoEditor editor) {
        getFirst().setFitMode(1);

        int offset;
        ImageObject firstImage = getFirstImage(true);

        Rect rect = firstImage.getOutputRectOrEmpty();
        if (rect.isEmpty()) {
            rect = firstImage.getSourceRect();
            if (rect.isEmpty()) {
                // The fallback uses firstImage's own width and height, whereas TransitionDown uses
                // the frame size.
                rect.set(0, 0, firstImage.getWidth(), firstImage.getHeight());
            }
        }

        offset = rect.top;
        Rect rectTo = new Rect(rect);
        // The shift is offset minus height. For example, with height 720 and rect 40..760, it
        // moves by -680 to -640..80. With top 0 the rect ends at -720..0.
        rectTo.offset(0, -getHeight() + offset);

        getFirst().setRects(rect, rectTo, getWidth(), getHeight());

        getSecond().setFitMode(1);

        Rect rectFrom = getSecondImage(true).getSourceRect();
        if (rectFrom.isEmpty()) {
            rectTo = new Rect(0, 0, getWidth(), getHeight());
            rectFrom = new Rect(rectTo);
        } else {
            rectTo = new Rect(rectFrom);
        }

        // Moves the second image's start down by height minus offset. For example, 0..720 with
        // offset 40 starts at 680..1400 and ends at 0..720.
        rectFrom.offset(0, getHeight() - offset);

        getSecond().setRects(rectFrom, rectTo, getWidth(), getHeight());

        return true;
    }
}
