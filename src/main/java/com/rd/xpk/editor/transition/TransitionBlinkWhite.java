/*
 * Builds a flash transition by replacing both clips with a single 1x1 pixel of one color, white by
 * default. The protected color constructor lets subclasses pick another color. The constructor
 * runs in order: clamp the duration, setupObjects, load the pixel into both clips, resetState,
 * then setupTiming. In apply, both clips stretch the pixel over the full frame at fit mode 0. The
 * first clip puts its whole duration in the first fade argument, and the second clip puts its
 * whole duration in the second.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TransitionBlinkWhite extends Transition {

    public static final Parcelable.Creator<TransitionBlinkWhite> CREATOR = new Parcelable.Creator<TransitionBlinkWhite>() {

        @Override
        public TransitionBlinkWhite createFromParcel(Parcel in) {
            TransitionBlinkWhite obj = new TransitionBlinkWhite();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionBlinkWhite[] newArray(int size) {
            return new TransitionBlinkWhite[size];
        }
    };

    protected TransitionBlinkWhite() {

    }

    public TransitionBlinkWhite(ImageObject first, ImageObject second, int duration) {
        this(first, second, duration, Color.WHITE);
    }

    protected TransitionBlinkWhite(ImageObject first, ImageObject second, int duration, int color) {
        super(first, second);

        setDuration(duration);

        setupObjects(first, second, true);

        // a single 1x1 pixel of the given color
        final ByteBuffer bb = ByteBuffer.allocate(4);

        // Little-endian order writes the ARGB int lowest byte first. For example, 0xFF000000
        // (black) becomes the bytes 00 00 00 FF, and white becomes four FF bytes.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.rewind();
        bb.putInt(color);

        byte[] data = bb.array();

        // Both clips receive the same 4-byte array as 1x1 data after their type is set to 0.
        getFirst().setType(0);
        getFirst().setData(data, 1, 1);
        getSecond().setType(0);
        getSecond().setData(data, 1, 1);

        resetState();

        setupTiming(first, second);
    }

    public void setDuration(int duration) {
        this.duration = Math.max(duration, 300);
    }

    @Override
    public Transition createWith(ImageObject first, ImageObject second) {
        return (new TransitionBlinkWhite(first, second, duration));
    }

    @Override
    public boolean apply(EnhanceVideoEditor editor) {
        Rect full = new Rect(0, 0, getWidth(), getHeight());

        getFirst().setFitMode(0);
        // The fade arguments here are swapped compared with the second clip below, which gives
        // each clip its opposite half of the blink.
        getFirst().setFadeInOut(getFirst().getDuration(), 0);
        getFirst().setRects(full, null, getWidth(), getHeight());
        getFirst().setRects(null, null);
        getFirst().setType(0);

        getSecond().setFitMode(0);
        getSecond().setRects(full, null, getWidth(), getHeight());
        getSecond().setFadeInOut(0, getSecond().getDuration());
        getSecond().setType(0);
        getSecond().setRects(null, null);

        return true;
    }
}
