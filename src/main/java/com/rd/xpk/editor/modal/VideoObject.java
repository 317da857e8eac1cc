/*
 * Models a video clip on top of ImageObject, keeping its settings in numbered native slots. The
 * factor is in slot 18, the speed is in slot 19 as an integer in hundredths, and the mute flag is
 * in long value 1. Keyframes live in two native arrays that grow together: array 0 holds packed
 * rects and array 1 holds durations, with entry i of each forming keyframe i. Parcelling writes
 * the parent's fields, then the keyframe count, then one (rect, duration) pair per keyframe, and
 * reading must consume them in that order. Kind and type are always forced to 1, and the
 * image-only setters do nothing.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoObject extends ImageObject {

    /**
     * Builds through the private constructor, which sets only the kind, and then lets
     * readFromParcel fill in the remaining state.
     */
    public static final Parcelable.Creator<VideoObject> CREATOR = new Parcelable.Creator<VideoObject>() {

        @Override
        public VideoObject createFromParcel(final Parcel in) {
            final VideoObject object = new VideoObject();

            object.readFromParcel(in);

            return object;
        }

        @Override
        public VideoObject[] newArray(final int size) {
            return (new VideoObject[size]);
        }
    };

    /**
     * Sets only the kind, so factor, speed and looping keep whatever values readFromParcel
     * restores.
     */
    private VideoObject() {
        setKind(1);
    }

    /**
     * Starting values are factor 100, speed 1.0 (stored as 100) and no looping.
     */
    public VideoObject(final int duration, final int width, final int height) {
        setDuration(duration);
        setWidth(width);
        setHeight(height);
        setFactor(100);
        setSpeed(1.0f);
        setLooping(false);
        setKind(1);
    }

    public VideoObject(final String path, final int duration, final int width, final int height) {
        this(duration, width, height);
        setDataSource(path);
    }

    public VideoObject(final VideoObject object) {
        super(object);
    }

    /**
     * 是否静音 true:静音
     */
    public void setMuted(boolean value) {
        // The mute flag is stored as 1 for muted and 0 otherwise.
        setLongValue(1, value ? 1L : 0L);
    }

    /**
     * 获取视频系数
     */
    public int getFactor() {
        return (native_getInteger(18));
    }

    /**
     * 设置视频系数
     */
    public void setFactor(final int factor) {
        native_setData(18, factor);
    }

    /**
     * 获取时长系数
     */
    public float getSpeed() {
        // Turns the stored hundredths back into a float, so 100 reads as 1.0 and 33 reads as 0.33.
        return (native_getInteger(19) / 100f);
    }

    /**
     * 设置时长系数 (0.25 ~ 4)
     */
    public boolean setSpeed(final float speed) {
        // Speeds outside 0.25..4 return false and leave the stored value untouched. The cast
        // truncates, so 1.257 is stored as 125 and reads back as 1.25.
        if (speed >= 0.25 && speed <= 4) {
            native_setData(19, (int) (speed * 100));
            return true;
        }

        return false;
    }

    @Override
    protected int getObjectType() {
        // As a side effect, every call resets the object id to the current hashCode.
        setObjectId(hashCode());
        return 1;
    }

    @Override
    protected int computeDuration(final boolean withTransition) {
        // Only the length without transitions is scaled by speed, for example 4000 ms at speed 2.0
        // gives 2000. The zero check keeps an unset speed slot from causing a division by zero.
        if (!withTransition && getSpeed() != 0) {
            return (int) (super.computeDuration(withTransition) / getSpeed());
        }

        return (super.computeDuration(withTransition));
    }

    @Override
    protected void readFromParcel(final Parcel in) {
        super.readFromParcel(in);

        // The layout read here must match writeToParcel exactly: first a count, then for each
        // keyframe a packed rect long followed by a duration long.
        final int keyframeCount = in.readInt();

        for (int i = 0; i < keyframeCount; ++i) {
            // Uses the same -1 index as addKeyframe, so each pair goes into arrays 0 and 1
            // together and their indices stay aligned.
            native_setArrayData(0, -1, in.readLong());
            native_setArrayData(1, -1, in.readLong());
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);

        // The count comes from array 0 alone, which relies on array 1 having the same length.
        final int keyframeCount = getKeyframeCount();

        dest.writeInt(keyframeCount);

        for (int i = 0; i < keyframeCount; ++i) {
            dest.writeLong(native_getArrayData(0, i));
            dest.writeLong(native_getArrayData(1, i));
        }
    }

    @Override
    public Rect getOutputRectOrEmpty() {
        final Rect rect = getOutputRect();

        // A non-empty output rect wins. Without one, the first keyframe's rect is used, and with
        // no keyframes the empty rect is returned as is.
        if (!rect.isEmpty() || getKeyframeCount() <= 0) {
            return (rect);
        }

        return (getKeyframe(0).rect);
    }

    @Override
    public void setType(final int type) {
        super.setType(type);
        // After the parent setter runs, the type is overwritten with 1 whatever value was passed.
        this.type = 1;
    }

    @Override
    public final void setStatic(boolean value) {
        // nothing to do
    }

    @Override
    public final void setData(byte[] data, int width, int height) {
        // nothing to do
    }

    public void addKeyframe(final Rect rect, final int duration) {
        // Writes one entry to each array so that keyframe i pairs array 0 entry i with array 1
        // entry i.
        native_setArrayData(0, -1, packRect(rect));
        native_setArrayData(1, -1, duration);
    }

    public int getKeyframeCount() {
        return (native_getArrayDataSize(0));
    }

    /**
     * The index must lie in 0..getKeyframeCount()-1. The returned Keyframe is a new object, so
     * editing it does not change the stored arrays.
     */
    public Keyframe getKeyframe(final int index) {
        final Keyframe obj = new Keyframe();

        obj.rect = unpackRect(native_getArrayData(0, index));
        obj.duration = (int) native_getArrayData(1, index);

        return (obj);
    }

    /**
     * Returns true only when both arrays are non-empty, whereas getKeyframeCount checks array 0
     * alone.
     */
    public boolean hasKeyframes() {
        // Only reads the two arrays; the keyframes stay on the clip.
        final boolean first = native_getArrayDataSize(0) > 0;
        final boolean second = native_getArrayDataSize(1) > 0;

        return (first && second);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a new VideoObject built by the copy constructor instead of using Object.clone.
        return this.copy();
    }

    @Override
    public MediaObject copy() {
        return (new VideoObject(this));
    }

    @Override
    public String toString() {
        return String.format("%s,speed(%.3f),factor(%d)", super.toString(), getSpeed(), getFactor());
    }

    /**
     * Holds a snapshot of one keyframe: the rect unpacked from array 0 and the duration taken from
     * array 1.
     */
    public static class Keyframe {
        public Rect rect;
        public int duration;
    }
}
