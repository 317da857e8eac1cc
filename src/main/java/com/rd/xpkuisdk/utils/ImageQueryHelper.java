package com.rd.xpkuisdk.utils;

import android.provider.MediaStore;

/**
 * The MediaStore selection of the photos that the pickers list.
 */
public class ImageQueryHelper {

    /**
     * The photos the editor takes as stills: JPEG, PNG, BMP and WebP; GIF too when withGif (the
     * editor shows a GIF's first frame only).
     */
    public static String buildQuery(boolean withGif) {
        // With GIF, the clause ends "'image/webp', 'image/gif')"; without it, it ends after
        // 'image/webp'. Only the closing part differs.
        return MediaStore.Images.ImageColumns.MIME_TYPE
                + " IN ('image/jpeg', 'image/png', 'image/bmp', 'image/webp'" + (withGif ? ", 'image/gif')" : ")");
    }
}
