package com.rd.xpkuisdk.utils;

/**
 * Sizes in pixels shared by the editor's screens.
 */
public class EditConstants {
    /** Side of the square frames that filter and theme previews are made from. */
    public static final int VIDEO_SIZE = 160;
    /** Side of the square clip pictures in the part-edit list. */
    public static final int thumbSize = 160;
    /** Height of the frame strip in the split timeline. */
    public static final int thumbnailHeight = 100;
}
