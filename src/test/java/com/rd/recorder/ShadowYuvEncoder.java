/*
 * Test stand-in for the device's NV21-to-JPEG encoder behind YuvImage.compressToJpeg, which
 * Robolectric leaves out: NV21 to ARGB (BT.601), then Bitmap's JPEG encoder (real under
 * GraphicsMode NATIVE).
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/**
 * Replaces YuvImage's JPEG compression in tests that list this class among their shadows.
 */
@Implements(YuvImage.class)
public class ShadowYuvEncoder {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
            int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        // Holds one ARGB int per pixel, filled row by row.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                // In NV21 each 2x2 block shares one V,U pair, with V first. So the chroma row is y
                // / 2 and x & ~1 rounds x down to even; for x = 5, y = 3 that is row 1, column 4.
                int vu = offsets[1] + (y / 2) * strides[1] + (x & ~1);
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                // Alpha is fixed at 0xff; each channel is clamped before shifting, so none spills
                // into its neighbour.
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        // Returns compress's success flag as the encoder's result.
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Limits a channel to 0..255 and truncates it to an int.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
