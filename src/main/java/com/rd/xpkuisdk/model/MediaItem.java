package com.rd.xpkuisdk.model;

import com.rd.gallery.IImage;

/**
 * One photo or video of the pickers' grids.
 */
public class MediaItem {
    /** The photo, or the video (an IVideo). */
    public IImage media;
    /** Its MediaStore id (photos and videos are numbered apart). */
    public int id;
    public boolean selected;
    /** Its place, from 1, in the order the user chose the media. */
    public int number;

    /**
     * media must not be null: its id is read here.
     */
    public MediaItem(IImage media) {
        this.media = media;
        // The long id is cast to int, so it holds only ids within int's range.
        this.id = (int) media.getId();
    }
}
