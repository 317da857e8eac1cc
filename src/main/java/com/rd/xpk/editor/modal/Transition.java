package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;

/**
 * A transition between two clips. It plays two objects of its own (the parts): by default copies
 * of the end of the first clip and of the start of the second, which each subclass lays out, moves
 * and fades in {@link #apply(EnhanceVideoEditor)} on a frame of the editor's size.
 */
public abstract class Transition extends MediaObject {

    /** The property key under which a transition records its kind. */
    protected static final int transitionType = 22;

    /**
     * Shadows MediaObject's duration: getDuration and setDuration use this field, so the clip
     * range plays no part.
     */
    protected int duration;
    private ImageObject first;
    private ImageObject second;
    private ImageObject firstImage;
    private ImageObject secondImage;

    protected Transition() {
    }

    protected Transition(ImageObject first, ImageObject second) {
        this.firstImage = first;
        this.secondImage = second;
    }

    /** The parts show copies of the two clips. */
    protected void setupSource(ImageObject first, ImageObject second) {
        setupObjects(first, second, false);
    }

    /** blank: the parts are new empty pictures instead of copies of the clips. */
    protected void setupObjects(ImageObject first, ImageObject second, boolean blank) {
        // Unless blank, first and second must not be null. The parts are new objects from copy(),
        // not the clips themselves.
        this.first = blank ? new ImageObject() : (ImageObject) first.copy();
        this.second = blank ? new ImageObject() : (ImageObject) second.copy();
    }

    /** The first part plays the last, the second part the first, duration ms of its clip. */
    protected void setupTiming(ImageObject first, ImageObject second) {
        // Uses this.duration, so call this after the duration and setupObjects. Example: a clip
        // ending at 10000 with a duration of 1000 gives 9000-10000. A clip shorter than the
        // duration starts at 0. A blank part has no data source and only gets a duration.
        if (this.first != null && this.first.getDataSource() != null && first != null) {
            this.first.setTimeRange(Math.max(0, first.getEndTime() - duration), first.getEndTime());
        } else if (this.first != null) {
            this.first.setDuration(duration);
        }
        if (this.second != null && this.second.getDataSource() != null && second != null) {
            // Not limited to the clip's end: a clip starting at 0 gives 0 to duration.
            this.second.setTimeRange(second.getStartTime(), second.getStartTime() + duration);
        } else if (this.second != null) {
            this.second.setDuration(duration);
        }
    }

    public ImageObject getFirst() {
        return first;
    }

    public ImageObject getSecond() {
        return second;
    }

    protected void setFirst(ImageObject part, ImageObject image) {
        first = part;
        firstImage = image;
    }

    /** clip: the clip the transition leaves, else the part that plays it. */
    public ImageObject getFirstImage(boolean clip) {
        return clip ? firstImage : first;
    }

    public ImageObject getSecondImage(boolean clip) {
        return clip ? secondImage : second;
    }

    /** The rect of the source (srcWidth x srcHeight) that fills the frame, cropped in the centre. */
    protected void computeCropRect(int srcWidth, int srcHeight, int frameWidth, int frameHeight, Rect rect) {
        rect.set(0, 0, srcWidth, srcHeight);
        // Example: a 1920x1080 source on a 1080x1080 frame gives (420,0)-(1500,1080).
        fitRect((float) frameWidth / frameHeight, srcWidth, srcHeight, rect);
    }

    long getNativeHandle() {
        // The handle is the object's id.
        return getId();
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Lays the two parts out on a frame of the editor's size. */
    @Override
    public void applyLayout(int displayWidth, int displayHeight, EnhanceVideoEditor editor) {
        // The size is set first because apply lays the parts out on a frame of this size. apply's
        // result is not used.
        setWidth(displayWidth);
        setHeight(displayHeight);
        apply(editor);
    }

    @Override
    public void resetState() {
        // Only this object and its parts are reset; the two clips are not.
        super.resetState();
        if (first != null) {
            first.resetState();
        }
        if (second != null) {
            second.resetState();
        }
    }

    @Override
    protected int getObjectType() {
        setObjectId(hashCode());
        return 2;
    }

    @Override
    public MediaObject copy() {
        // Only the two clips are passed on; the current parts and duration are left to createWith.
        return createWith(firstImage, secondImage);
    }

    public abstract Transition createWith(ImageObject first, ImageObject second);

    protected abstract boolean apply(EnhanceVideoEditor editor);

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        duration = in.readInt();
        // The order must match writeToParcel. Parts and clips are read with ImageObject's class
        // loader.
        ClassLoader loader = ImageObject.class.getClassLoader();
        first = in.readParcelable(loader);
        second = in.readParcelable(loader);
        firstImage = in.readParcelable(loader);
        secondImage = in.readParcelable(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
        // writeParcelable accepts null, so missing parts or clips come back as null.
        dest.writeParcelable(first, flags);
        dest.writeParcelable(second, flags);
        dest.writeParcelable(firstImage, flags);
        dest.writeParcelable(secondImage, flags);
    }

    @Override
    public String toString() {
        return String.format("%s,first(%s),second(%s)", super.toString(), first, second);
    }
}
