/*
 * Stand-in for the maker's gallery library (not part of this project): lists the photos and videos
 * on the device, read through the Android MediaStore with their real dates and durations, newest
 * first, in one bucket (folder) or all, filtered by the caller's selection.
 */
package com.rd.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ImageManager {

    /** What makeImageList lists. */
    public static class ImageListParam {
        private final boolean videos;
        private final boolean storageAvailable;
        private final boolean withBuckets;
        private final String where;
        /** Only this bucket's media; null for all buckets. */
        public String mBucketId;

        private ImageListParam(boolean videos, boolean storageAvailable, boolean withBuckets, String where) {
            this.videos = videos;
            this.storageAvailable = storageAvailable;
            this.withBuckets = withBuckets;
            this.where = where;
        }
    }

    /** The videos; none when the storage is not available. withBuckets: the list gathers its buckets. */
    public static ImageListParam allVideos(boolean storageAvailable, boolean withBuckets) {
        return new ImageListParam(true, storageAvailable, withBuckets, null);
    }

    /** The photos that match where (a MediaStore selection, or null for all). */
    public static ImageListParam allPhotos(String where, boolean withBuckets) {
        return new ImageListParam(false, true, withBuckets, where);
    }

    public static ImageListParam allPhotos(String where) {
        return allPhotos(where, false);
    }

    public static IImageList makeImageList(ContentResolver resolver, ImageListParam param) {
        MediaList list = new MediaList();
        if (!param.storageAvailable) {
            return list;
        }
        Uri uri = param.videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = param.where;
        String[] args = null;
        if (param.mBucketId != null) {
            selection = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ")
                    + MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
            args = new String[]{param.mBucketId};
        }
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION};
        String[] projection = param.videos ? columns : Arrays.copyOf(columns, 6);
        Cursor cursor = resolver.query(uri, projection, selection, args, null);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                long taken = cursor.getLong(2);
                Image image = param.videos ? new Video(cursor.getLong(6)) : new Image();
                image.id = cursor.getLong(0);
                image.path = cursor.getString(1);
                image.dateTaken = taken > 0 ? taken : cursor.getLong(3) * 1000;
                image.bucketId = cursor.getString(4);
                image.bucketName = cursor.getString(5);
                list.images.add(image);
            }
        } finally {
            cursor.close();
        }
        Collections.sort(list.images, new Comparator<Image>() {
            @Override
            public int compare(Image a, Image b) {
                int byDate = Long.compare(b.dateTaken, a.dateTaken);
                return byDate != 0 ? byDate : Long.compare(b.id, a.id);
            }
        });
        if (param.withBuckets) {
            for (Image image : list.images) {
                if (!list.buckets.containsKey(image.bucketId)) {
                    list.buckets.put(image.bucketId, image.bucketName);
                }
                if (image.path != null && image.path.contains("/DCIM/")
                        && !list.dcimBuckets.containsKey(image.bucketId)) {
                    list.dcimBuckets.put(image.bucketId, image.bucketName);
                }
            }
        }
        return list;
    }

    private static class MediaList implements IImageList {
        private final ArrayList<Image> images = new ArrayList<Image>();
        private final HashMap<String, String> buckets = new LinkedHashMap<String, String>();
        private final HashMap<String, String> dcimBuckets = new LinkedHashMap<String, String>();

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public IImage getImageAt(int index) {
            return images.get(index);
        }

        @Override
        public HashMap<String, String> getBucketIds() {
            return buckets;
        }

        @Override
        public HashMap<String, String> getDCIMBucketIds() {
            return dcimBuckets;
        }

        @Override
        public void close() {
            images.clear();
        }
    }

    private static class Image implements IImage {
        long id;
        String path;
        long dateTaken;
        String bucketId;
        String bucketName;

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getDataPath() {
            return path;
        }

        @Override
        public long getDateTaken() {
            return dateTaken;
        }

        @Override
        public boolean isValid() {
            return !TextUtils.isEmpty(path) && new File(path).length() > 0;
        }
    }

    private static class Video extends Image implements IVideo {
        private final long duration;

        Video(long duration) {
            this.duration = duration;
        }

        @Override
        public long getDuration() {
            return duration;
        }
    }
}
