/*
 * Replacement for the maker's utility library (com.rd.lib.utils, not part of this project): the
 * screen metrics, dp conversion, network state and asset copying that the SDK's screens call.
 */
package com.rd.lib.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CoreUtils {

    public static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float getPixelDensity() {
        return getMetrics().density;
    }

    public static int dpToPixel(float dp) {
        return (int) (dp * getPixelDensity() + 0.5f);
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * 0 when there is no connected network, 1 on Wi-Fi, 2 on any other network.
     */
    public static int checkNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * The byte length of an asset, counted by reading it (compressed assets have no file length).
     */
    public static long getAssetResourceLen(AssetManager assets, String assetPath) throws IOException {
        InputStream in = assets.open(assetPath);
        try {
            long length = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                length += read;
            }
            return length;
        } finally {
            in.close();
        }
    }

    public static void assetRes2File(AssetManager assets, String assetPath, String filePath) throws IOException {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        InputStream in = assets.open(assetPath);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
