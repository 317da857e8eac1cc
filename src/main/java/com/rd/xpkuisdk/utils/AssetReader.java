package com.rd.xpkuisdk.utils;

import android.content.res.AssetManager;

import java.io.IOException;

public class AssetReader {

    /**
     * The asset's text in UTF-8, or null when it cannot be read.
     */
    public static String readText(AssetManager assets, String path) {
        try {
            // readText closes the stream opened here; an open that throws has nothing to close.
            return DirectoryUtils.readText(assets.open(path));
        } catch (IOException e) {
            return null;
        }
    }
}
