/*
 * Slides downward: the first image moves down out of the frame while the second comes down from
 * above to its resting rect, both at fit mode 1. The first image's rect falls back from the output
 * rect, to the source rect, to the full frame. Its top edge sets how far both images travel.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionDown extends Transition {

    public static final Parcelable.Creator<TransitionDown> CREATOR = new Parcelable.Creator<TransitionDown>() {

        @Override
        public TransitionDown createFromParcel(Parcel in) {
            TransitionDown obj = new TransitionDown();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionDown[] newArray(int size) {
            return new TransitionDown[size];
        }
    };

    private TransitionDown() {

    }

    public TransitionDown(ImageObject first, ImageObject second, int duration) {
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
        return (new TransitionDown(first, second, duration));
    }

    @Override
    public boolean apply(EnhanceVideoEditor editor) {
        getFirst().setFitMode(1);

        int offset;
        ImageObject firstImage = getFirstImage(true);

        Rect rect = firstImage.getOutputRectOrEmpty();
        if (rect.isEmpty()) {
            rect = firstImage.getSourceRect();
            if (rect.isEmpty()) {
                rect.set(0, 0, getWidth(), getHeight());
            }
        }

        // The first clip moves by height minus its top so that it ends just below the frame. For
        // example, with height 720 and rect 40..760, it moves by 680 to 720..1440.
        offset = rect.top;
        Rect rectTo = new Rect(rect);
        rectTo.offset(0, getHeight() - offset);

        getFirst().setRects(rect, rectTo, getWidth(), getHeight());

        getSecond().setFitMode(1);

        Rect rectFrom = getSecondImage(true).getSourceRect();
        if (rectFrom.isEmpty()) {
            // With an empty source rect, the second image both starts and ends from the full
            // frame.
            rectTo = new Rect(0, 0, getWidth(), getHeight());
            rectFrom = new Rect(rectTo);
        } else {
            rectTo = new Rect(rectFrom);
        }

        // Moves the second image's start up by height minus offset. For example, 0..720 shifted by
        // -680 gives -680..40, so its bottom edge meets the first image's starting top.
        rectFrom.offset(0, offset - getHeight());
        getSecond().setRects(rectFrom, rectTo, getWidth(), getHeight());

        return true;
    }
}
