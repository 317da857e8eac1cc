package com.rd.xpkuisdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BitmapUtils {

    /**
     * A width x height picture of the view as it is drawn now, from its top left corner.
     */
    public static Bitmap captureView(View view, int width, int height) {
        // A view larger than this is cut at the right and bottom. A width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
