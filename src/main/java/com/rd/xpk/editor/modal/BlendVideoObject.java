/*
 * Represents a blend or filter clip on top of ImageObject, with a flag value kept in long slot 0
 * and one or more filter types stored natively. One set of constructors takes a source and stores
 * inPoint and outPoint through the width and height setters. The filter-type constructors instead
 * fix the flags to 65537, store the types and set a timeline range. Range setters validate their
 * input, and setUri is rejected for every instance.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class BlendVideoObject extends ImageObject {

	private BlendVideoObject() {}
	
	/**
	 * Stores inPoint through setWidth, outPoint through setHeight and timeline in long slot 0;
	 * name goes to string slot 1 with key 0.
	 */
	public BlendVideoObject(String source, int duration, int inPoint, int outPoint, int timeline, String name) {
		
		setDuration(duration);
		
		setWidth(inPoint);
		
		setHeight(outPoint);
		
		setFlags(timeline);
		
		setDataSource(source);
		
		setStringValue(1, 0L, name);
	}
	
	public BlendVideoObject(String source, int duration, int inPoint, int outPoint) {
		// Uses 2 as the slot-0 flag value and null as the name.
		this(source, duration, inPoint, outPoint, 2, null);
	}

	public BlendVideoObject(BlendVideoObject theOther) {
		super(theOther);
	}

	public BlendVideoObject(int[] types, int inPoint, int outPoint) {
		// With slot 0 holding 65537, isStatic is false, so setEffectType keeps the first type;
		// setTimeRange later throws for these objects.
		this.setFlags(65537);
		
		setFilterTypes(types);
			
		setTimelineRange(inPoint, outPoint);
		
		setWidth(0);
		
		setHeight(0);
	}
	
	/**
	 * Constructor
	 * @param type
	 * the filter type
	 * @param inPoint
	 * the start-timeline point of the clip
	 * @param outPoint
	 * the end-timeline point of the clip
	 */	
    public BlendVideoObject(int type, int inPoint, int outPoint) {
    	this(new int[]{type}, inPoint, outPoint);
	}

	/**
	 * The first type goes through setEffectType into native slot 4, and each further type is
	 * appended to array slot 5; for example {7, 9, 11} stores 7, then appends 9 and 11.
	 */
	public void setFilterTypes(int[] types) {
		
		if (types == null || types.length == 0) {
			throw new IllegalArgumentException("Invalid filter type list");
		}
		
		super.setEffectType(types[0]);
		
		if (types.length > 1) {
			
			for(int i=1;i<types.length;i++) {
				
				native_setArrayData(5, -1, types[i]);
			}
		}
	}
	
	/**
	 * Get the filter type
	 * 
	 * @return
	 * the filter type
	 */	
	public int getFilterType() {
	    // Reads long slot 0, the same slot setFlags writes, so for the filter-type constructors it
	    // returns 65537.
	    return (int) getLongValue(0);
	}
	
	@Override
	public boolean setTimeRange(int start, int end) {
		
		if (getFilterType() == 65536
	        ||	getFilterType() == 65537) {
			
		  throw new IllegalArgumentException("Not supported!");
		}
		
		return super.setTimelineRange(start, end);
	}

	@Override
	public boolean setTimelineRange(int start, int end) {
		// Throws only when both ends are positive and reversed, for example start 500 and end 200;
		// a zero or negative end such as (300, -1) is passed through.
		if (end > 0 && start > 0 && end - start < 0) {
			throw new IllegalArgumentException("Timeline range invalid!");
		}
		return super.setTimelineRange(start, end);
	}

	@Override
	public void setEffectType(int type) {
		super.setEffectType(type);
	}


	/**
	 * Registers the object id and returns the media object type
	 *
	 * @return the object type (6 for a blend video object)
	 */
	@Override
	protected int getObjectType() {
		setObjectId(hashCode());
		return 6;
	}

	@Override
	public void setUri(String dataSource) {
		// Always throws, whatever the argument, including for the source-based constructors.
		throw new IllegalArgumentException("Not supported!");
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
		return new BlendVideoObject(this);
	}

    private void setFlags(int flags) {
		setLongValue(0, flags);
	}


	public static final Parcelable.Creator<BlendVideoObject> CREATOR = new Parcelable.Creator<BlendVideoObject>() {
    	@Override
    	public BlendVideoObject createFromParcel(Parcel in) {
    		BlendVideoObject object = new BlendVideoObject();
    		object.readFromParcel(in);
            return object;
    	}
    
		@Override
		public BlendVideoObject[] newArray(int size) {
		    return new BlendVideoObject[size];
		}
	};
}
