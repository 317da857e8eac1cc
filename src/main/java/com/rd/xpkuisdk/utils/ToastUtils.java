/*
 * Shows short toasts from a ready string or a string resource id.
 */
package com.rd.xpkuisdk.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int textRes) {
        // Toast looks the id up in the context's resources.
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }
}
