/*
 * Stand-in for the maker's image cache library (not part of this project): shows the thumbnails of
 * the device's photos and videos (com.rd.gallery's IImage and IVideo) in ImageViews, made on
 * background threads at the requested size and kept in an ImageCache.
 */
package com.rd.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.rd.gallery.IImage;
import com.rd.gallery.IVideo;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryImageFetcher {
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);

    protected final int width;
    protected final int height;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Each view's latest request, so that a recycled view shows only the picture it asked for last. */
    private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
    private final Object pauseLock = new Object();
    private final Resources resources;
    private Bitmap loadingImage;
    private volatile ImageCache cache;
    private boolean pauseWork;
    private volatile boolean exitTasksEarly;

    public GalleryImageFetcher(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        resources = context.getResources();
    }

    /** Shown while a picture is made; null shows none. */
    public void setLoadingImage(Bitmap bitmap) {
        loadingImage = bitmap;
    }

    public void setLoadingImage(int drawableRes) {
        loadingImage = BitmapFactory.decodeResource(resources, drawableRes);
    }

    /** Shows a song's album picture (a file's path), or the loading image when it has none. */
    public void loadBitmapForAlbumArt(String albumArt, ImageView view) {
        if (albumArt == null) {
            view.setImageBitmap(loadingImage);
        } else {
            loadImage(albumArt, view);
        }
    }

    public void addImageCache(Context context, ImageCache.ImageCacheParams params) {
        cache = new ImageCache(params);
    }

    /** While paused (the grid is flung), the background threads make no picture. */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                pauseLock.notifyAll();
            }
        }
    }

    /** While set, the waiting requests are dropped. */
    public void setExitTasksEarly(boolean exit) {
        exitTasksEarly = exit;
        setPauseWork(false);
    }

    public void flushCache() {
        if (cache != null) {
            cache.flush();
        }
    }

    public void closeCache() {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    /** Shows the picture of data (an IImage here, a URL for HttpImageFetcher) in the view. */
    public void loadImage(final Object data, final ImageView view) {
        final String key = (data instanceof IImage ? ((IImage) data).getDataPath() : String.valueOf(data))
                + "@" + width + "x" + height;
        final ImageCache imageCache = cache;
        Bitmap cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
        if (cached != null) {
            requests.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        requests.put(view, key);
        view.setImageBitmap(loadingImage);
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (pauseWork && !exitTasksEarly) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (exitTasksEarly) {
                    return;
                }
                Bitmap bitmap = imageCache != null ? imageCache.getBitmap(key) : null;
                if (bitmap == null) {
                    bitmap = processBitmap(data);
                    if (bitmap != null && imageCache != null) {
                        imageCache.addBitmapToCache(key, bitmap);
                    }
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && key.equals(requests.get(view))) {
                            requests.remove(view);
                            view.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /** Runs on a background thread: the picture at about the fetcher's size, or null. */
    protected Bitmap processBitmap(Object data) {
        String path = data instanceof IImage ? ((IImage) data).getDataPath() : String.valueOf(data);
        if (data instanceof IVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame == null) {
                    return null;
                }
                // scaled down until one side meets the fetcher's size
                float scale = Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight());
                return scale >= 1 ? frame : Bitmap.createScaledBitmap(frame,
                        Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // released anyway
                }
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        setSampleSize(options);
        return BitmapFactory.decodeFile(path, options);
    }

    /** Turns a bounds-only decode into one that halves the picture while it stays above the fetcher's size. */
    protected void setSampleSize(BitmapFactory.Options options) {
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
    }
}
