package com.rd.xpkuisdk.utils;

/**
 * The size in pixels of the editor's preview, as last laid out.
 */
public class PreviewUtils {
    private static int previewWidth;
    private static int previewHeight;

    public static void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }
}
