package com.rd.xpkuisdk.utils;

/**
 * Told the size in pixels of the editor's preview as it is laid out; nothing reads it, so it is not kept.
 */
public class PreviewUtils {
    /**
     * Does nothing, so a call to it has no effect.
     */
    public static void setPreviewSize(int width, int height) {
    }
}
