package com.rd.xpkuisdk.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's folders, all under one root in the app's own storage (no permission needed), and
 * the file names made in them. XpkSdk.init sets the root and makes the folders.
 */
public class FileUtils {
    private static final String[] FOLDERS = {"temp", "cache", "assets", "images", "transition", "theme", "special"};
    /**
     * Null until init; every path method throws before then.
     */
    private static File root;

    public static void init(Context context) {
        // getExternalFilesDir gives null when external storage is not mounted, so the internal
        // files folder is used then.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        root = new File(base, "xpk");
        for (String folder : FOLDERS) {
            new File(root, folder).mkdirs();
        }
    }

    public static String getRootPath() {
        return root.getAbsolutePath() + File.separator;
    }

    public static String getFolder(String name) {
        File folder = new File(root, name);
        // Made again here in case it was deleted after init.
        ensureDir(folder);
        return folder.getAbsolutePath() + File.separator;
    }

    public static String getTransitionDir() {
        return getFolder("transition");
    }

    public static String getThemeDir() {
        return getFolder("theme");
    }

    public static String getStyleDirectory() {
        return getFolder("special");
    }

    public static String getImageCachePath() {
        return getFolder("images");
    }

    /**
     * A file of the cache folder with a fixed name, so the same name finds the same file again.
     */
    public static String getCachePath(String name, String ext) {
        return getFolder("cache") + name + "." + ext;
    }

    /**
     * Where an asset is copied to; its folder exists.
     */
    public static String getAssetCachePath(String folder, String name) {
        // An empty folder puts the file straight into assets.
        File file = new File(new File(root, "assets"), folder.length() > 0 ? folder + File.separator + name : name);
        ensureDir(file.getParentFile());
        return file.getAbsolutePath();
    }

    /**
     * A new file name in dir: prefix, the time to the millisecond, ext.
     */
    public static String createFilePath(String dir, String prefix, String ext) {
        // Two calls in the same millisecond with the same dir, prefix and ext give the same path.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        return new File(dir, prefix + "_" + time + "." + ext).getAbsolutePath();
    }

    public static String createTempPath(String name, String ext) {
        return createFilePath(getFolder("temp"), name, ext);
    }

    public static String getTempVideoPath() {
        return createTempPath("VIDEO", "mp4");
    }

    public static void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            // A failed delete is not reported.
            new File(path).delete();
        }
    }
}
