package com.rd.xpkuisdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import com.rd.lib.utils.CoreUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class DialogUtils2 {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * Copies an asset to a file; false when it cannot be copied.
     */
    public static boolean copyAsset(AssetManager assets, String assetPath, String filePath) {
        try {
            CoreUtils.assetRes2File(assets, assetPath, filePath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A new id, different from every other one given out in this run.
     */
    public static int generateId() {
        return lastId.incrementAndGet();
    }
}
