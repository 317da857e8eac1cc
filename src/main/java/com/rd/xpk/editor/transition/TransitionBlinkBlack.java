/*
 * Makes a black flash by passing Color.BLACK to TransitionBlinkWhite's protected color
 * constructor, so duration clamping, pixel setup and apply all come from the parent. createWith is
 * overridden so that a copy stays black instead of falling back to the parent's white.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionBlinkBlack extends TransitionBlinkWhite {

    public static final Parcelable.Creator<TransitionBlinkBlack> CREATOR = new Parcelable.Creator<TransitionBlinkBlack>() {

        @Override
        public TransitionBlinkBlack createFromParcel(Parcel in) {
            // Parcel restoring uses the inherited readFromParcel through this private constructor.
            TransitionBlinkBlack obj = new TransitionBlinkBlack();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionBlinkBlack[] newArray(int size) {
            return new TransitionBlinkBlack[size];
        }
    };

    private TransitionBlinkBlack() {
    }

    public TransitionBlinkBlack(ImageObject first, ImageObject second, int duration) {
      super(first, second, duration, Color.BLACK);
    }

    @Override
    public Transition createWith(ImageObject first, ImageObject second) {
        return (new TransitionBlinkBlack(first, second, duration));
    }
}
