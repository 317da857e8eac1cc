/*
 * Stand-in for the maker's gallery library (not part of this project): one photo on the device,
 * a row of the Android MediaStore.
 */
package com.rd.gallery;

public interface IImage {
    /** The MediaStore row id. */
    long getId();

    String getDataPath();

    /** When it was taken (or else last modified), in milliseconds. */
    long getDateTaken();

    /** Its file is there and not empty. */
    boolean isValid();
}
