/*
 * Slides rightward, mirroring TransitionLeft: the first image moves right out of the frame while
 * the second enters from the left, both at fit mode 1. The same type-2 crop check applies to each
 * image. When the first image is cropped and laid out, the absolute value of its new left edge
 * adds extra travel to both images. The second image's crop is stored on its object, and its rect
 * is then emptied so the full-frame path is used.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionRight extends Transition {

    public static final Parcelable.Creator<TransitionRight> CREATOR = new Parcelable.Creator<TransitionRight>() {

        @Override
        public TransitionRight createFromParcel(Parcel in) {
            TransitionRight obj = new TransitionRight();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionRight[] newArray(int size) {
            return new TransitionRight[size];
        }
    };

    private TransitionRight() {
    }

    public TransitionRight(ImageObject first, ImageObject second, int duration) {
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
        return (new TransitionRight(first, second, duration));
    }

    @Override
    protected boolean apply(EnhanceVideoEditor editor) {
        ImageObject firstImage = getFirstImage(true);
        Rect rectFrom = firstImage.getOutputRectOrEmpty();
        Rect rectTo = new Rect();
        int left = 0;

        if (rectFrom.isEmpty()) {
            rectFrom = firstImage.getSourceRect();
        }

        if ((firstImage.getOutTransitionType() == 2)
                && firstImage.getOutputRect().isEmpty()
                && rectFrom.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            computeCropRect(firstImage.getWidth(), firstImage.getHeight(), getWidth(), getHeight(), rectFrom);
            getFirst().setRects(rectFrom, rectFrom);

            getFirst().applyLayout(getWidth(), getHeight(), editor);

            rectFrom = getFirst().getOutputRectOrEmpty();
            // For example, a laid-out rect of -160..1440 gives left 160. Both images then travel
            // the width plus 160 instead of the width alone.
            left = Math.abs(rectFrom.left);
        }

        if (rectFrom.isEmpty()) {
            rectFrom.set(0, 0, getWidth(), getHeight());
        }

        rectTo = new Rect(rectFrom);
        // With width 1280 and left 160, the rect -160..1440 ends at 1280..2880.
        rectTo.offset(getWidth() + left, 0);

        getFirst().setRects(rectFrom, rectTo, getWidth(), getHeight());
        getFirst().setFitMode(1);

        ImageObject secondImage = getSecondImage(true);
        Rect rectNext = secondImage.getSourceRect();
        if ((secondImage.getOutTransitionType() == 2)
                && secondImage.getOutputRect().isEmpty()
                && rectNext.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            computeCropRect(secondImage.getWidth(), secondImage.getHeight(), getWidth(), getHeight(), rectNext);
            getSecond().setRects(rectNext, rectNext);

            rectNext.setEmpty();
        }

        if (rectNext.isEmpty()) {
            rectTo = new Rect(0, 0, getWidth(), getHeight());
            // Copies the values rather than the reference, so the offsets below move only the
            // start rect and leave rectTo alone.
            rectNext.set(rectTo);
        } else {
            rectTo = new Rect(rectNext);
        }

        // The total shift is -(width + left). For example, 0..1280 becomes -1440..-160, so its
        // right edge meets the first image's starting left edge.
        rectNext.offset(-getWidth(), 0);
        rectNext.offset(-left, 0);

        getSecond().setRects(rectNext, rectTo, getWidth(), getHeight());
        getSecond().setFitMode(1);

        return true;
    }
}
