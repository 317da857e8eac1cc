/*
 * Describes an overlay picture by its image path and size, and records layer, scale, fit-to-screen
 * and slide settings under property keys 30 to 34 of the inherited numbered store.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture laid over the video (subtitle, word effect, doodle, watermark) for a time range of the
 * timeline.
 */
public class SubtitleEffectsObject extends ImageObject {

    /**
     * Empty object for the CREATOR, which fills it from the parcel.
     */
    private SubtitleEffectsObject() {
    }

    public SubtitleEffectsObject(String imagePath, int width, int height) {
        setDataSource(imagePath);
        setWidth(width);
        setHeight(height);
    }

    public SubtitleEffectsObject(SubtitleEffectsObject other) {
        super(other);
    }

    public void setLayer(int layer) {
        native_setData(30, layer);
    }

    /** Scale in percent, horizontally and vertically. */
    public void setScale(int scaleX, int scaleY) {
        // Each axis is stored as given with no range check, e.g. 100 and 50 for full width and
        // half height.
        native_setData(31, scaleX);
        native_setData(32, scaleY);
    }

    public void setFitScreen(boolean fitScreen) {
        // Stored as 1 or 0, since the store holds numbers only.
        native_setData(33, fitScreen ? 1 : 0);
    }

    public void setSlideType(int slideType) {
        native_setData(34, slideType);
    }

    @Override
    protected int getObjectType() {
        // Registers hashCode as the id on first use, then reports type 5.
        setObjectId(hashCode());
        return 5;
    }

    @Override
    public MediaObject copy() {
        return new SubtitleEffectsObject(this);
    }

    public static final Parcelable.Creator<SubtitleEffectsObject> CREATOR = new Parcelable.Creator<SubtitleEffectsObject>() {
        @Override
        public SubtitleEffectsObject createFromParcel(Parcel in) {
            SubtitleEffectsObject object = new SubtitleEffectsObject();
            object.readFromParcel(in);
            return object;
        }

        @Override
        public SubtitleEffectsObject[] newArray(int size) {
            return new SubtitleEffectsObject[size];
        }
    };
}
