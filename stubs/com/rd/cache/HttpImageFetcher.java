/*
 * Stand-in for the maker's image cache library (not part of this project): shows the pictures at
 * URLs in ImageViews, fetched with an HTTP GET on a background thread at the requested size and
 * kept in an ImageCache. Everything but the fetch is GalleryImageFetcher's.
 */
package com.rd.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpImageFetcher extends GalleryImageFetcher {

    public HttpImageFetcher(Context context, int width, int height) {
        super(context, width, height);
    }

    /** data: the picture's URL. */
    @Override
    protected Bitmap processBitmap(Object data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(String.valueOf(data)).openConnection();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            byte[] picture = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
            setSampleSize(options);
            return BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
