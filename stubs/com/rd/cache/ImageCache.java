/*
 * Stand-in for the maker's image cache library (not part of this project): decoded pictures kept
 * in memory, within a share of the app's memory, and written as files into a cache folder when
 * flushed, to be read back from there after the memory has let them go.
 */
package com.rd.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.rd.http.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ImageCache {

    public static class ImageCacheParams {
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        private final File diskCacheDir;
        private int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 10);

        /** dir: a folder's path, or the name of a folder in the app's cache folder. */
        public ImageCacheParams(Context context, String dir) {
            File folder = new File(dir);
            diskCacheDir = folder.isAbsolute() ? folder : new File(context.getCacheDir(), dir);
        }

        /** The share of the app's memory (0.25f: a quarter) that the memory cache may hold. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }

        /** The format of the files written into the cache folder. */
        public void setFormat(Bitmap.CompressFormat format) {
            compressFormat = format;
        }
    }

    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memory;
    private final Set<String> unsaved = new HashSet<String>();

    public ImageCache(ImageCacheParams params) {
        this.params = params;
        memory = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memory.get(key);
    }

    /** From memory, or else from the cache folder; null when neither has it. */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = memory.get(key);
        if (bitmap == null) {
            File file = fileOf(key);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    memory.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        memory.put(key, bitmap);
        synchronized (unsaved) {
            unsaved.add(key);
        }
    }

    /** Writes the pictures added since the last flush that memory still holds into the cache folder. */
    public void flush() {
        String[] keys;
        synchronized (unsaved) {
            keys = unsaved.toArray(new String[unsaved.size()]);
            unsaved.clear();
        }
        params.diskCacheDir.mkdirs();
        for (String key : keys) {
            Bitmap bitmap = memory.get(key);
            if (bitmap == null) {
                continue;
            }
            try (FileOutputStream out = new FileOutputStream(fileOf(key))) {
                bitmap.compress(params.compressFormat, 80, out);
            } catch (IOException e) {
                fileOf(key).delete();
            }
        }
    }

    public void close() {
        flush();
        memory.evictAll();
    }

    private File fileOf(String key) {
        return new File(params.diskCacheDir, MD5.getMD5(key));
    }
}
