/*
 * Represents an audio clip as a MediaObject whose data source and duration come from its
 * constructor and whose volume factor lives in native slot 18. Copying, cloning and parcelling
 * reuse the MediaObject field handling unchanged, and toString appends the factor. Reporting the
 * object type also registers the hash code as the object id.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioObject extends MediaObject {

	/**
	 * Used only by CREATOR, which fills the new object with readFromParcel.
	 */
	private AudioObject() {}
	
	public AudioObject(String dataSource, int duration) {
		
		setDuration(duration);
		
		setDataSource(dataSource);		
	}

	public AudioObject(AudioObject theOther) {
		super(theOther);
	}

	/**
	 * Writes native slot 18, the same slot getFactor and toString read back.
	 */
	public void setFactor(int factor) {
		native_setData(18, factor);
	}
	
	/**
	 *	Get volume factor of the audio object
	 */	
	public int getFactor() {
		return native_getInteger(18);
	}
	
	/**
	 * Registers the object id and returns the media object type
	 * @return the object type (3 for an audio object)
	 */
	@Override
	protected int getObjectType() {
		setObjectId(hashCode());
		return 3;
	}


	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	@Override
	public MediaObject copy() {
		return new AudioObject(this);
	}

	@Override
	public boolean setTimelineRange(int start, int end) {
		return super.setTimelineRange(start, end);
	}

	@Override
	public String toString() {
		return String.format("%s,factor(%d)", super.toString(), getFactor());
	}
	
    public static final Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
        @Override
        public AudioObject createFromParcel(Parcel in) {
            // The private no-argument constructor sets no source or duration; readFromParcel
            // restores them.
            AudioObject object = new AudioObject();
            object.readFromParcel(in);
            return object;
        }

        @Override
        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }
    };
}
