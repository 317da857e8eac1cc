/*
 * Keeps the first clip's frame in place with no fades and points the second clip's data source at
 * an APNG file, both drawn at fit mode 0. The constructor rejects a missing path, clamps the
 * duration, then runs setupSource and setupTiming. The path is parcelled after the parent's
 * fields, and createWith reuses it together with the clamped duration for a new clip pair.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

import java.io.File;
import java.security.InvalidParameterException;

public class TransitionApng extends Transition {

    public static final Parcelable.Creator<TransitionApng> CREATOR = new Parcelable.Creator<TransitionApng>() {

        @Override
        public TransitionApng createFromParcel(Parcel in) {
            TransitionApng obj = new TransitionApng();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public TransitionApng[] newArray(int size) {
            return new TransitionApng[size];
        }
    };

    private String apngPath;

    private TransitionApng() {
    }

    public TransitionApng(ImageObject first, ImageObject second, String apngPath, int duration) {
        super(first, second);

        // Throws when the path is null or empty or names no existing file. This happens after
        // super(first, second) but before the duration or path are set.
        if (TextUtils.isEmpty(apngPath) || !(new File(apngPath).exists())) {
            throw new InvalidParameterException("Apng file path is null or not exists!");
        }

        setDuration(duration);
        setupSource(first, second);
        setupTiming(first, second);
        this.apngPath = apngPath;
    }

    public void setDuration(int duration) {
        // Keeps a 300 ms minimum, so 200 becomes 300 and 500 stays 500.
        this.duration = Math.max(duration, 300);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The read order must match writeToParcel: the parent's fields first, then the path
        // string.
        this.apngPath = in.readString();
    }

    @Override
    public Transition createWith(ImageObject first, ImageObject second) {
        return (new TransitionApng(first, second, apngPath, duration));
    }

    @Override
    protected boolean apply(EnhanceVideoEditor editor) {
        getFirst().setFitMode(0);

        // The first clip's rect falls back in order from the output rect, to the source rect, to
        // the full frame.
        Rect rect = getFirstImage(true).getOutputRectOrEmpty();
        if (rect.isEmpty()) {
            rect = getFirstImage(true).getSourceRect();
        }

        if (rect.isEmpty()) {
            rect.set(0, 0, getWidth(), getHeight());
        }

        // Passing zero for both fade arguments means this clip has no fade.
        getFirst().setFadeInOut(0, 0);
        getFirst().setRects(rect, null, getWidth(), getHeight());

        getSecond().setFitMode(0);
        // The second clip's source is replaced by the APNG path, and its rect is then taken from
        // the source rect or the full frame.
        getSecond().setDataSource(apngPath);

        rect = getSecondImage(true).getSourceRect();
        if (rect.isEmpty()) {
            rect.set(0, 0, getWidth(), getHeight());
        }

        getSecond().setRects(rect, null, getWidth(), getHeight());
        getSecond().setFadeInOut(0, 0);

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.apngPath);
    }
}
