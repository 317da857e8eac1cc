/*
 * Slides leftward: the first image moves one frame width to the left while the second enters from
 * the right, both at fit mode 1. Each image may first be cropped. This happens when its
 * out-transition type is 2, its output rect is empty and its source rect covers the whole frame.
 * The first image is then laid out and its new output rect re-read. The second image instead
 * stores the crop and falls back to the full-frame path. The first image's final right edge fixes
 * where the second one starts.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionLeft extends Transition {

    public static final Parcelable.Creator<TransitionLeft> CREATOR = new Parcelable.Creator<TransitionLeft>() {

        @Override
        public TransitionLeft createFromParcel(Parcel in) {
            TransitionLeft obj = new TransitionLeft();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionLeft[] newArray(int size) {
            return new TransitionLeft[size];
        }
    };

    private TransitionLeft() {
    }

    public TransitionLeft(ImageObject first, ImageObject second, int duration) {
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
        return (new TransitionLeft(first, second, duration));
    }

    @Override
    protected boolean apply(EnhanceVideoEditor editor) {
        ImageObject firstImage = getFirstImage(true);
        Rect rectFrom = firstImage.getOutputRectOrEmpty();

        if (rectFrom.isEmpty()) {
            rectFrom = firstImage.getSourceRect();
        }

        // The crop branch needs all three conditions: out-transition type 2, no output rect, and a
        // rect that contains the full frame.
        if ((firstImage.getOutTransitionType() == 2)
                && firstImage.getOutputRect().isEmpty()
                && rectFrom.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            computeCropRect(firstImage.getWidth(), firstImage.getHeight(), getWidth(), getHeight(), rectFrom);
            getFirst().setRects(rectFrom, rectFrom);

            getFirst().applyLayout(getWidth(), getHeight(), editor);

            // After applyLayout, the rect is re-read from the laid-out first object so the slide
            // starts from the cropped placement.
            rectFrom = getFirst().getOutputRectOrEmpty();
        }

        if (rectFrom.isEmpty()) {
            rectFrom.set(0, 0, getWidth(), getHeight());
        }

        Rect rectTo = new Rect(rectFrom);
        // Shifts by one full width, so 0..1280 becomes -1280..0.
        rectTo.offset(-getWidth(), 0);

        getFirst().setRects(rectFrom, rectTo, getWidth(), getHeight());
        getFirst().setFitMode(1);

        // The second image's fallback start begins at this right edge, so the two images move side
        // by side with no gap.
        int offset = rectFrom.right;
        ImageObject secondImage = getSecondImage(true);
        Rect rectNext = secondImage.getSourceRect();
        if ((secondImage.getOutTransitionType() == 2)
                && secondImage.getOutputRect().isEmpty()
                && rectNext.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            computeCropRect(secondImage.getWidth(), secondImage.getHeight(), getWidth(), getHeight(), rectNext);
            getSecond().setRects(rectNext, rectNext);

            // The crop is already stored on the second object, so emptying the rect sends the code
            // into the full-frame branch below.
            rectNext.setEmpty();
        }

        if (rectNext.isEmpty()) {
            // For example, with width 1280 and offset 1280, the image starts at 1280..2560 and
            // ends at 0..1280.
            rectNext.set(offset, 0, getWidth() + offset, getHeight());
            rectTo = new Rect(0, 0, getWidth(), getHeight());
        } else {
            // Ends at its own source rect and starts one frame width further right, as
            // TransitionRight's second image starts to the left of its own rect.
            rectTo = new Rect(rectNext);
            rectNext.offset(getWidth(), 0);
        }

        getSecond().setRects(rectNext, rectTo, getWidth(), getHeight());
        getSecond().setFitMode(1);

        return true;
    }
}
