/*
 * Scales bitmaps and writes them to a path as JPEG; save closes its stream whether compression
 * succeeds, fails or throws.
 */
package com.rd.recorder.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static Bitmap scale(Bitmap src, int width, int height) {
        // The true flag asks for filtered scaling; the result is exactly width x height, so the
        // aspect ratio can change.
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** Writes the bitmap as a JPEG of the given quality (0-100) at path. */
    public static void save(Bitmap bitmap, int quality, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("JPEG not written: " + path);
            }
        } finally {
            out.close();
        }
    }
}
