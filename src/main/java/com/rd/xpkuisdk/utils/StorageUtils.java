/*
 * Tells whether shared external storage is mounted, readable and writable.
 */
package com.rd.xpkuisdk.utils;

import android.os.Environment;

/**
 * The device's shared storage.
 */
public class StorageUtils {

    public static boolean isSdCardMounted() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it yields false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
