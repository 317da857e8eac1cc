/*
 * Stand-in for the maker's gallery library (not part of this project): the photos or videos that
 * ImageManager.makeImageList found, newest first, with the folders (buckets) they are in.
 */
package com.rd.gallery;

import java.util.HashMap;

public interface IImageList {
    int getCount();

    IImage getImageAt(int index);

    /** Bucket id to bucket name, newest bucket first; empty unless the list was asked to gather them. */
    HashMap<String, String> getBucketIds();

    /** The buckets that lie in a DCIM folder (the camera's). */
    HashMap<String, String> getDCIMBucketIds();

    void close();
}
