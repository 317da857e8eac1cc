/*
 * Stand-in for the maker's gallery library (not part of this project): one video on the device,
 * a row of the Android MediaStore.
 */
package com.rd.gallery;

public interface IVideo extends IImage {
    /** In milliseconds. */
    long getDuration();
}
