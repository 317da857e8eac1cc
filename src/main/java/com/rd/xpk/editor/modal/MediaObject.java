/*
 * Models one timed item of the editor with geometry helpers. Timing uses two ranges: the clip
 * range in the source, which falls back to the whole duration when end is not after start, and the
 * timeline range, stored unchecked. Numbered properties live in maps keyed by int (longs, byte
 * buffers, long lists) and by a long built from key and index (strings). The id is fixed on first
 * registration, which getId and writeToParcel trigger through getObjectType.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A media object of the editor: its source, size, clip (trim) and timeline ranges, fades, and a
 * property store of numbered values that the subclasses read and write through the native_*
 * members (kept in Java, so that what is set is read back). A Parcel carries the values and
 * strings; byte buffers and arrays are written by the subclasses that use them.
 */
public abstract class MediaObject implements Parcelable {

    protected int type;
    private int id;
    private int kind;
    private int duration;
    private int width;
    private int height;
    private int viewWidth;
    private int viewHeight;
    private int startTime;
    private int endTime;
    private int timelineStart;
    private int timelineEnd;
    private int fadeIn;
    private int fadeOut;
    private boolean looping;
    private String dataSource;
    private HashMap<Integer, Long> values = new HashMap<Integer, Long>();
    private HashMap<Integer, byte[]> buffers = new HashMap<Integer, byte[]>();
    private HashMap<Long, String> strings = new HashMap<Long, String>();
    private HashMap<Integer, ArrayList<Long>> arrays = new HashMap<Integer, ArrayList<Long>>();

    protected MediaObject() {
    }

    /**
     * Copies every field but id, which stays 0 so the copy registers its own; value lists are
     * copied one by one, while byte buffers are shared, since putAll copies references.
     */
    protected MediaObject(MediaObject other) {
        type = other.type;
        kind = other.kind;
        duration = other.duration;
        width = other.width;
        height = other.height;
        viewWidth = other.viewWidth;
        viewHeight = other.viewHeight;
        startTime = other.startTime;
        endTime = other.endTime;
        timelineStart = other.timelineStart;
        timelineEnd = other.timelineEnd;
        fadeIn = other.fadeIn;
        fadeOut = other.fadeOut;
        looping = other.looping;
        dataSource = other.dataSource;
        values.putAll(other.values);
        buffers.putAll(other.buffers);
        strings.putAll(other.strings);
        for (Map.Entry<Integer, ArrayList<Long>> e : other.arrays.entrySet()) {
            arrays.put(e.getKey(), new ArrayList<Long>(e.getValue()));
        }
    }

    /**
     * The largest rect of the given aspect ratio, centred in a width x height surface.
     */
    public static void computeViewport(int width, int height, float ratio, Rect viewport) {
        // Starts from the whole surface, so when fitRect rejects its input the viewport is the
        // full width x height.
        viewport.set(0, 0, width, height);
        fitRect(ratio, width, height, viewport);
    }

    /**
     * Fills the width first and falls back to the height when that overflows. Example, ratio 1 in
     * 1920x1080: h = 1920 exceeds 1080, so h = 1080, w = 1080, left = 420, giving 420,0-1500,1080.
     * A ratio that is zero, negative or NaN, or a non-positive size, leaves rect untouched.
     */
    protected static void fitRect(float ratio, int width, int height, Rect rect) {
        if (!(ratio > 0) || width <= 0 || height <= 0) {
            return;
        }
        int w = width;
        int h = Math.round(width / ratio);
        if (h > height) {
            h = height;
            w = Math.round(height * ratio);
        }
        rect.left = (width - w) / 2;
        rect.top = (height - h) / 2;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
    }

    /**
     * Rounds to two decimals, e.g. 16/9 = 1.7777… becomes round(177.77) = 178, then 1.78.
     */
    protected static float normalizeRatio(float ratio) {
        return Math.round(ratio * 100) / 100f;
    }

    /**
     * Puts the low 16 bits of left, top, right and bottom into one long, left highest. unpackRect
     * casts each field to short, so coordinates from -32768 to 32767 come back unchanged and
     * others wrap; left -1 is stored as 0xffff and read back as -1.
     */
    protected static long packRect(Rect rect) {
        return ((long) (rect.left & 0xffff) << 48) | ((long) (rect.top & 0xffff) << 32)
                | ((long) (rect.right & 0xffff) << 16) | (rect.bottom & 0xffff);
    }

    protected static long packRect(RectF rect) {
        return packRect(new Rect(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom)));
    }

    protected static Rect unpackRect(long value) {
        return new Rect((short) (value >> 48), (short) (value >> 32), (short) (value >> 16), (short) value);
    }

    /** The object's type, registering its id first. */
    protected abstract int getObjectType();

    /**
     * The first non-zero id wins; later calls leave it, so an id stays stable once set.
     */
    protected void setObjectId(int id) {
        if (this.id == 0) {
            this.id = id;
        }
    }

    public int getId() {
        // Called only for its side effect: in SubtitleEffectsObject and Transition getObjectType
        // sets the id from hashCode, so the id is registered before it is returned.
        getObjectType();
        return id;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The length the object takes on the timeline: its clip range, else its whole duration. */
    public int getDuration() {
        return computeDuration(false);
    }

    /**
     * withTransition is not used here. Example: clip 1000-4000 gives 3000; with end not after
     * start, e.g. 0-0, the whole duration is returned.
     */
    protected int computeDuration(boolean withTransition) {
        return endTime > startTime ? endTime - startTime : duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Sets the clip (trim) range in the source, in ms. */
    public boolean setTimeRange(int start, int end) {
        // end equal to start is accepted and in effect clears the clip range, since duration and
        // end time then fall back to the whole duration.
        if (start < 0 || end < start) {
            return false;
        }
        startTime = start;
        endTime = end;
        return true;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        // Without a clip range the end is the whole duration: start 0, end 0 and duration 5000
        // report 5000.
        return endTime > startTime ? endTime : duration;
    }

    /** Sets where the object shows on the timeline, in ms; a negative value counts from the end. */
    public boolean setTimelineRange(int start, int end) {
        timelineStart = start;
        timelineEnd = end;
        return true;
    }

    public int getTimelineStart() {
        return timelineStart;
    }

    public int getTimelineEnd() {
        return timelineEnd;
    }

    public void setFadeInOut(int fadeIn, int fadeOut) {
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    /** Lays the object out in a display of the given size; objects without a picture have none. */
    public void applyLayout(int displayWidth, int displayHeight, EnhanceVideoEditor editor) {
    }

    /** Drops what a transition put on the object (links and fades), before it is played again. */
    public void resetState() {
        values.remove(11);
        values.remove(12);
        fadeIn = 0;
        fadeOut = 0;
    }

    /** Frees the object's buffers; its values stay. */
    public void recycle() {
        // After this native_getByteArray returns null for every key until buffers are set again.
        buffers.clear();
    }

    public abstract MediaObject copy();

    protected void native_setData(int key, int value) {
        // Stored widened to long; native_getInteger casts back, keeping the low 32 bits.
        values.put(key, (long) value);
    }

    protected void native_setData(int key, long value) {
        values.put(key, value);
    }

    protected void native_setData(int key, byte[] buffer) {
        buffers.put(key, buffer);
    }

    protected int native_getInteger(int key) {
        return (int) native_getLong(key);
    }

    /**
     * A key never set reads as 0, the same as a stored 0.
     */
    protected long native_getLong(int key) {
        Long value = values.get(key);
        return value != null ? value : 0;
    }

    protected byte[] native_getByteArray(int key) {
        return buffers.get(key);
    }

    /** Sets element index of array key; index -1 appends. */
    protected void native_setArrayData(int key, int index, long value) {
        ArrayList<Long> array = arrays.get(key);
        if (array == null) {
            array = new ArrayList<Long>();
            arrays.put(key, array);
        }
        // Any index outside the list appends, not only -1: with two elements, index 5 adds a third
        // at index 2.
        if (index < 0 || index >= array.size()) {
            array.add(value);
        } else {
            array.set(index, value);
        }
    }

    protected long native_getArrayData(int key, int index) {
        ArrayList<Long> array = arrays.get(key);
        return array != null && index >= 0 && index < array.size() ? array.get(index) : 0;
    }

    protected int native_getArrayDataSize(int key) {
        ArrayList<Long> array = arrays.get(key);
        return array != null ? array.size() : 0;
    }

    /** Removes array key; returns its size, or -1 when there was none. */
    protected int native_removeArrayData(int key) {
        ArrayList<Long> array = arrays.remove(key);
        // Tells an empty array that existed (0) from none at all (-1).
        return array != null ? array.size() : -1;
    }

    public long getLongValue(int key) {
        return native_getLong(key);
    }

    public void setLongValue(int key, long value) {
        native_setData(key, value);
    }

    public void setStringValue(int key, long index, String value) {
        // The key fills the high 32 bits and the index is ORed into the low ones, e.g. key 3,
        // index 5 gives 0x0000000300000005; pairs stay distinct while index is within 0 to 2^32 -
        // 1.
        strings.put(((long) key << 32) | index, value);
    }

    public String getStringValue(int key, long index) {
        return strings.get(((long) key << 32) | index);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both must change together.
     * The id is assigned directly, skipping the first-id rule, and entries are added to the
     * current maps without clearing them.
     */
    protected void readFromParcel(Parcel in) {
        type = in.readInt();
        id = in.readInt();
        kind = in.readInt();
        duration = in.readInt();
        width = in.readInt();
        height = in.readInt();
        viewWidth = in.readInt();
        viewHeight = in.readInt();
        startTime = in.readInt();
        endTime = in.readInt();
        timelineStart = in.readInt();
        timelineEnd = in.readInt();
        fadeIn = in.readInt();
        fadeOut = in.readInt();
        looping = in.readInt() != 0;
        dataSource = in.readString();
        for (int n = in.readInt(); n > 0; n--) {
            values.put(in.readInt(), in.readLong());
        }
        for (int n = in.readInt(); n > 0; n--) {
            strings.put(in.readLong(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        // getId registers the id first, so a freshly built object writes its registered id rather
        // than 0.
        dest.writeInt(getId());
        dest.writeInt(kind);
        dest.writeInt(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(timelineStart);
        dest.writeInt(timelineEnd);
        dest.writeInt(fadeIn);
        dest.writeInt(fadeOut);
        dest.writeInt(looping ? 1 : 0);
        dest.writeString(dataSource);
        // Each map goes out as its size and then key-value pairs, which readFromParcel reads back
        // by that count; HashMap order doesn't matter since each pair carries its key.
        dest.writeInt(values.size());
        for (Map.Entry<Integer, Long> e : values.entrySet()) {
            dest.writeInt(e.getKey());
            dest.writeLong(e.getValue());
        }
        dest.writeInt(strings.size());
        for (Map.Entry<Long, String> e : strings.entrySet()) {
            dest.writeLong(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format("%s(%s),size(%dx%d),duration(%d),clip(%d-%d),timeline(%d-%d),fade(%d-%d)",
                getClass().getSimpleName(), dataSource, getWidth(), getHeight(), getDuration(),
                startTime, getEndTime(), timelineStart, timelineEnd, fadeIn, fadeOut);
    }
}
