/*
 * Fakes the device's media library for Robolectric runs. install registers an in-memory SQLite
 * content provider under the MediaStore authority, then calls put for each sample from last to
 * first, so the first entry of SAMPLES gets the latest timestamp. put copies a file from
 * stubs/media to external storage, reads its size and duration through the editor engine,
 * registers a first frame or a playback duration with Robolectric's shadows, and inserts a row
 * into the images, video or audio table. Durations are registered for the editor's built-in asset
 * songs as well.
 */
package com.rd.xpkuisdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.rd.xpkuisdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's media for the start and the tests: the media database (a MediaStore provider on
 * SQLite, which Robolectric lacks) and the sample media of stubs/media copied to the device's
 * storage, newest first in the order below; the songs' lengths are known to MediaPlayer.
 */
public class TestMedia {
    /**
     * Pairs of storage folder and file name; the file must exist under stubs/media, and videos
     * also need stubs/media/frames/<base>.jpg.
     */
    public static final String[][] SAMPLES = {
            {"DCIM/Camera", "video_pattern.mp4"},
            {"Movies", "video_bars.mp4"},
            {"DCIM/Camera", "photo_pattern.jpg"},
            {"DCIM/Camera", "photo_mandelbrot.jpg"},
            {"Pictures", "photo_green.jpg"},
            {"Music", "song_c.mp3"},
            {"Music", "song_g.mp3"},
    };

    /** The device's media database. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path creates an in-memory database, so the library starts empty on each
            // provider creation.
            db = SQLiteDatabase.create(null);
            // All three tables share one column set, so any MediaStore projection or sort order
            // the app uses resolves in whichever table it queries.
            for (String table : new String[]{"images", "video", "audio"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _size INTEGER, mime_type TEXT, title TEXT, _display_name TEXT, artist TEXT, album TEXT,"
                        + " is_music INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER, duration INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the table URI; SQLite's insert returns -1 on failure,
            // which would then appear as the id.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(1), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getPathSegments().get(1), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Registers the media database and puts every sample on the device. */
    public static void install(Context context) throws IOException {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Base time in milliseconds; each put adds 60000 before use, so the last sample gets base
        // + 60000 and the first gets base + 7 * 60000, newest.
        long taken = 1714557600000L;
        for (int i = SAMPLES.length - 1; i >= 0; i--) {
            put(context, SAMPLES[i][0], SAMPLES[i][1], taken += 60000);
        }
        // the editor's built-in songs, where it copies them from its assets, are known to MediaPlayer too
        for (String[] songs : new String[][]{{"kxp", "soundtrack"}, {"JLK", "JLKtrack"}}) {
            // Each pair is a key for the cache path and an asset folder; only its .mp3 files are
            // registered, with their real length as read by the engine.
            for (File song : new File("src/main/assets", songs[1]).listFiles()) {
                if (song.getName().endsWith(".mp3")) {
                    // Registered under the cache path, not the asset path, so MediaPlayer knows
                    // the song where the editor plays it from after copying.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getAssetCachePath(songs[0], song.getName())),
                            new ShadowMediaPlayer.MediaInfo(EnhanceVideoEditor.createMediaObject(song.getPath()).getDuration(), 0));
                }
            }
        }
    }

    /** Copies stubs/media/name into folder of the device's storage and adds it to the media database. */
    public static File put(Context context, String folder, String name, long taken) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // REPLACE_EXISTING lets a sample be put again without failing on the copy.
        Files.copy(new File("stubs/media", name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The engine reads the copied file, so width, height and duration come from the real
        // sample and not from fixed values.
        MediaObject media = EnhanceVideoEditor.createMediaObject(file.getPath());
        // Strips the extension; the name must contain a dot, or substring(0, -1) throws.
        String base = name.substring(0, name.lastIndexOf('.'));
        Uri table;
        String mime;
        if (name.endsWith(".mp4")) {
            table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            mime = "video/mp4";
            // A frame at time 0 is registered for the metadata retriever, so thumbnail requests
            // for this video return the stub frame image.
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0,
                    BitmapFactory.decodeFile("stubs/media/frames/" + base + ".jpg"));
        } else if (name.endsWith(".mp3")) {
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mime = "audio/mpeg";
            // The zero is the preparation delay, so a shadow MediaPlayer prepares at once and
            // reports the engine's duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(media.getDuration(), 0));
        } else {
            table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mime = "image/jpeg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.TITLE, base);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put("artist", "Sample");
        values.put("album", "Samples");
        values.put("is_music", name.endsWith(".mp3") ? 1 : 0);
        values.put("datetaken", taken);
        // datetaken stays in milliseconds, while the date columns take seconds, so 60000 ms
        // becomes 60 s.
        values.put(MediaStore.MediaColumns.DATE_ADDED, taken / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, taken / 1000);
        // Derived from the lowercased folder path, so every file put in the same folder shares one
        // bucket id, and dir.getName() supplies its display name.
        values.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()));
        values.put("bucket_display_name", dir.getName());
        values.put(MediaStore.MediaColumns.WIDTH, media.getWidth());
        values.put(MediaStore.MediaColumns.HEIGHT, media.getHeight());
        values.put(MediaStore.MediaColumns.DURATION, media.getDuration());
        context.getContentResolver().insert(table, values);
        return file;
    }
}
