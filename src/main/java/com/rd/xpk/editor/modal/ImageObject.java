/*
 * Holds an image clip whose geometry, fit, crop, rotation and transitions live in numbered native
 * slots. layoutType is the one Java-side field, and it is recomputed from aspect ratio and crop
 * rect whenever rotation or crop changes. applyLayout turns a display size into source and target
 * rectangles: full screen, fitted or letterboxed by layout type. Fit modes 2 and 3 then add a 5%
 * zoom in one direction or the other. Width and height reported to callers are swapped for
 * rotations not divisible by 180.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;

/**
 * Image object object
 */
public class ImageObject extends MediaObject {

    /**
     * 1 when the clip is portrait or has a crop rect, otherwise 2; 0 makes applyLayout skip
     * writing rectangles.
     */
    protected int layoutType;

	protected ImageObject() {
        layoutType = 2;
    }
	
	public ImageObject(String dataSource, int duration, int width, int height) {		
		layoutType = 2;
		
		// A duration of 0 or less becomes 4000.
		if (duration <= 0) {
			duration = 4000;
		}
		
		setWidth(width);
		
		setHeight(height);
	
		setDuration(duration);
		
		setDataSource(dataSource);
		
		setFit(true);
		
		// Example: a 1080x1920 source gives 0.5625, below 1, so layoutType becomes 1.
		if (getAspectRatio() < 1.0f
			|| !getOutputRectOrEmpty().isEmpty()) {
		    layoutType = 1;
		}
	}

	public ImageObject(ImageObject theOther) {
		super(theOther);
		
        layoutType = 2;
        layoutType = theOther.layoutType;
	}

	public boolean isStatic() {
		// Reads long slot 0; only the value 1 counts as static.
		return getLongValue(0) == 1;
	}
	
	@Override
	public int getWidth() {
		// Example: base 1920x1080 rotated 90 reports width 1080; -90 also swaps, since -90 % 180
		// is not 0.
		return getRotation() % 180 == 0 ? 
					getBaseWidth() : getBaseHeight();
	}
	
	@Override
	public int getHeight() {
		return getRotation() % 180 == 0 ? 
				getBaseHeight() : getBaseWidth();
	}
	
	public int getBaseWidth() {
		return super.getWidth();
	}
	
	public int getBaseHeight() {
		return super.getHeight();
	}
	
	public float getAspectRatio() {
		Rect outputRect = getOutputRectOrEmpty();
        
		// Uses the crop rect ratio when one is set, otherwise the rotated width over height; a
		// zero height gives Infinity or NaN from float division.
		return outputRect.isEmpty() ? 
        		(float) getWidth() / getHeight() 
        		: (float) outputRect.width() / outputRect.height();
	}
	
	/**
	 * Set image data
	 * @param buffer
	 * the image data
	 * @param width
	 * width of image
	 * @param height
	 * height of image
	 */	
	public void setData(byte[] buffer, int width, int height) {
	    // A null or empty buffer is ignored; otherwise the data source is cleared so the raw bytes
	    // in slot 0 are used.
	    if (buffer != null && buffer.length > 0) {
	    	
	    	setDataSource((String) null);
	    
	    	setWidth(width);
	    
	    	setHeight(height);
	    	
	        native_setData(0, buffer);
	    }
	}
	
	/**
	 * Registers the object id and returns the media object type
	 * @return the object type (0 for an image object)
	 */
	@Override
	protected int getObjectType() {
		setObjectId(hashCode());
		return 0;
	}
	
	
	public void setEffectType(int type) {

		// A static image always stores effect 0.
		native_setData(4, isStatic() ? 0 : type);
	}
	
	/**
	 * Lays out the image in the display area according to the layout type and fit mode
	 */
	@Override
	public void applyLayout(int displayWidth, int displayHeight, EnhanceVideoEditor videoEditor) {
		
		Rect displayRect = new Rect(0, 0, displayWidth, displayHeight);
		Rect outputRect;
		float outputRatio;
		float displayRatio;
		
		displayRatio = (float) displayWidth / displayHeight;
		
		outputRatio = normalizeRatio(getAspectRatio());
		
		switch (getLayoutType()) {
		case 0:
    	    displayRect = null;
		    break;

		case 2:
			if (outputRatio != normalizeRatio(displayRatio)) {
				fitRect(outputRatio, displayWidth, displayHeight, displayRect);
			}
			break;
			
		default: 
	        // outputRect is the same object as displayRect, so the edits below change the
	        // rectangle written later.
	        outputRect = displayRect;		
			
	        // Letterbox example: display 1920x1080 with ratio 0.5625 gives outW 608, so left 656,
	        // right 1264, top 0, bottom 1080; display 1080x1920 with ratio 1.7778 gives outH 607,
	        // top 656, bottom 1263.
	        if (outputRatio != normalizeRatio(displayRatio)) {
			    int outW;
			    int outH;

			    outW = Math.round(displayHeight
		             * outputRatio);

		        if (displayWidth >=  outW) { 
		        	// Full height, centered horizontally
		    	    outputRect.left = (displayWidth - outW) / 2;
					outputRect.right = outputRect.left + outW;

					outputRect.top = 0;
					outputRect.bottom = displayHeight;

		        } else { // Full width, centered vertically
		        	outH = (int) ((float) displayWidth / outputRatio);
		        	outputRect.left = 0;
		            outputRect.right = displayWidth;

					outputRect.top = (displayHeight - outH) / 2;
					outputRect.bottom = outputRect.top + outH;
					
			    }				
			}   			
			break;				
		}
		//set rectangles
		if (displayRect != null) {
	        // The display rect goes to source slot 14, and target slot 15 is cleared to 0.
	        setRects(displayRect, null, displayWidth, displayHeight);
		}
		//switch zoom mode
		if (getFitMode() == 3) {
	        // Fit mode 3 writes the plain rect as source and a 1.05 scale about the centre as
	        // target; on 1920x1080 the target is -48,-27 to 1968,1107. Fit mode 2 writes the same
	        // pair swapped.
	        RectF orect = new RectF(displayRect);
	        RectF dst = new RectF();
	                
	        Matrix matrix = new Matrix();
	        matrix.setScale(1.05f, 1.05f, displayWidth / 2f, displayHeight / 2f);
	        matrix.mapRect(dst, orect);
	        
	        setRects(orect, dst, displayWidth, displayHeight);
	        
		} else if (getFitMode() == 2) {
	        RectF orect = new RectF(displayRect);
	        RectF dst = new RectF();
	        
	        Matrix matrix = new Matrix();
	        matrix.setScale(1.05f, 1.05f, displayWidth / 2f, displayHeight / 2f);
	        matrix.mapRect(dst, orect);
	        
	        setRects(dst, orect, displayWidth, displayHeight);
		}
		
	}

	public void setRects(Rect dest,	Rect src) {
		
		
		// Slot 16 is the crop rect read by getCropRect and getOutputRectOrEmpty; null is stored as
		// 0.
		native_setData(16, dest != null ? packRect(dest) : 0);

		// With a fit mode set, an empty source copies the destination so both slots describe the
		// same area.
		if (getFitMode() > 0
		    && dest != null
		    && !dest.isEmpty()
		    && (src == null || src.isEmpty())) {
			
			src = new Rect(dest);
		}
		
		native_setData(17, src != null ? packRect(src) : 0);

		// Recomputed after the write, so the new crop rect decides the layout type.
		if (getAspectRatio() < 1.0f
			|| !getOutputRectOrEmpty().isEmpty()) {
		    setLayoutType(1);
		
		} else {
		    setLayoutType(2);
		}
	}
	
	public void setRects(Rect sourceR, Rect targetR, int viewWidth, int viewHeight) {
		
		native_setData(14, sourceR != null ? packRect(sourceR) : 0);
		
		native_setData(15, targetR != null ? packRect(targetR) : 0);
		
		// View size is stored only when both values are positive.
		if (viewWidth > 0 && viewHeight > 0) {
		    setViewWidth(viewWidth);
			setViewHeight(viewHeight);
		} 
	}

	public void setRects(RectF sourceR, RectF targetR, int viewWidth, int viewHeight) {

		native_setData(14, sourceR != null ? packRect(sourceR) : 0);

		native_setData(15, targetR != null ? packRect(targetR) : 0);

		if (viewWidth > 0 && viewHeight > 0) {
			setViewWidth(viewWidth);
			setViewHeight(viewHeight);
		}
	}
	
	public Rect getSourceRect() {
		return unpackRect(native_getLong(14));
	}
	
	public Rect getOutputRect() {
		return unpackRect(native_getLong(15));
	}
	
	public Rect getOutputRectOrEmpty() {
		return getCropRect();
	}
	
	public Rect getCropRect() {
		return unpackRect(native_getLong(16));
	}
	
	int getInTransitionType() {
		return native_getInteger(11);
	}
	
	public int getOutTransitionType() {
		return native_getInteger(12);
	}
	
	public int getFitMode() {
		return native_getInteger(13);
	}

    public int getCropMode() {
    	return native_getInteger(21);
    }
    
    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }
	
	void setOutTransition(Transition transition) {
		native_setData(12, transition.getNativeHandle());
	}
	
	void setInTransition(Transition transition) {
        native_setData(11, transition.getNativeHandle());
	}
	
	public int getRotation() {
		return native_getInteger(20);
	}
	
	public void setRotation(int degree) {
		// The angle is reduced modulo 360, so 450 is stored as 90 and -90 stays -90; the layout
		// type is recomputed because width and height may swap.
		native_setData(20, degree % 360);
		
		if (!(getAspectRatio() < 1.0f)
			&& getOutputRectOrEmpty().isEmpty()) {
		    layoutType = 2;
		} else {
		    layoutType = 1;
		}
	}
	
	/** Whether the picture shows mirrored left to right. */
	public boolean isMirror() {
		return native_getInteger(23) != 0;
	}

	public void setMirror(boolean mirror) {
		native_setData(23, mirror ? 1 : 0);
	}

	public int getLayoutType() {
    	return layoutType;
    }

	public void setFitMode(int style) {
		native_setData(13, style);
	}
	
	public void setCropMode(int mode) {
		native_setData(21, mode);
	}
	
	public void setFit(boolean useFill) {
		// true selects fit mode 3, zoomed target; false selects mode 2, zoomed source, matching
		// the branches in applyLayout.
		if (useFill) {
		    setFitMode(3);
		} else {
			setFitMode(2);
		}
	}

	@Override
	public void setDuration(int duration) {
		super.setDuration(duration);
	}

	public void setUri(String dataSource) {
		setStringValue(1, 0L, dataSource);
	}
	
	public void setStatic(boolean staticImage) {
		setLongValue(0, staticImage ? 1L : 0L);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		// Reads in the order writeToParcel writes: MediaObject fields, the slot-0 byte array, then
		// layoutType.
		native_setData(0, in.createByteArray());
		
		layoutType = in.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeByteArray(native_getByteArray(0));
		
		dest.writeInt(layoutType);		
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
	
	@Override
	public MediaObject copy() {
		return new ImageObject(this);
	}

	public static final Parcelable.Creator<ImageObject> CREATOR = new Parcelable.Creator<ImageObject>() {
    	@Override
    	public ImageObject createFromParcel(Parcel in) {
    		ImageObject object = new ImageObject();
    		object.readFromParcel(in);
            return object;
    	}

		@Override
		public ImageObject[] newArray(int size) {
		    return new ImageObject[size];
		}
	};
}
