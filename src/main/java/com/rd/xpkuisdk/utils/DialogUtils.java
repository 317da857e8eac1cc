package com.rd.xpkuisdk.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.ui.ExportProgressDialog;
import com.rd.xpkuisdk.ui.LoadingDialog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's messages and dialogs. One loading dialog at a time is shown by showLoading and closed
 * by dismissLoading.
 */
public class DialogUtils {
    /**
     * The dialog from showLoading, or null. Being static, it holds the dialog, and through it its
     * Context, until dismissLoading.
     */
    private static LoadingDialog loading;
    /**
     * Starts at 0, so the first id is 1. It is atomic, so calls from different threads never get
     * the same id.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A toast: the title (when not empty) above the message.
     *
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public static void showMessage(Context context, String title, String message, int duration) {
        // A null or empty title gives the message alone.
        String text = TextUtils.isEmpty(title) ? message : title + "\n" + message;
        Toast.makeText(context, text, duration).show();
    }

    /**
     * A dialog with up to two buttons, not shown yet. A button whose text is null is left out;
     * a button whose listener is null only closes the dialog.
     */
    public static Dialog createConfirmDialog(Context context, String title, String message,
                                             String negativeText, DialogInterface.OnClickListener negativeListener,
                                             String positiveText, DialogInterface.OnClickListener positiveListener,
                                             boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener runs on a cancel such as the back key, not when a button closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setCancelable(cancelable).setOnCancelListener(cancelListener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // An empty string still adds a button; only the title is dropped when empty.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        return builder.create();
    }

    /**
     * createConfirmDialog, cancelable, shown.
     */
    public static Dialog showAlert(Context context, String title, String message,
                                   String negativeText, DialogInterface.OnClickListener negativeListener,
                                   String positiveText, DialogInterface.OnClickListener positiveListener) {
        Dialog dialog = createConfirmDialog(context, title, message, negativeText, negativeListener,
                positiveText, positiveListener, true, null);
        dialog.show();
        return dialog;
    }

    /**
     * Choosing an item closes the list and calls the listener with its index.
     */
    public static void showList(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(items, listener);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Not tracked by dismissLoading; the caller keeps and closes this one.
     */
    public static LoadingDialog showLoadingDialog(Context context, String message, boolean cancelOnTouchOutside,
                                                  boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context, message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the shared loading dialog with this message, in place of one already shown.
     */
    public static Dialog showLoading(Context context, String message, boolean cancelable,
                                     DialogInterface.OnCancelListener cancelListener) {
        // The old one is closed first, so a second call never leaves an earlier dialog shown with
        // nothing to close it.
        dismissLoading();
        loading = showLoadingDialog(context, message, false, cancelable, cancelListener);
        return loading;
    }

    public static void dismissLoading() {
        // With nothing shown this does nothing. A dialog the user already closed is only
        // forgotten.
        if (loading != null) {
            if (loading.isShowing()) {
                loading.dismiss();
            }
            loading = null;
        }
    }

    /**
     * Not tracked here; the caller keeps and closes it.
     */
    public static ExportProgressDialog showExportProgress(Context context, String message, boolean cancelOnTouchOutside,
                                                          boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ExportProgressDialog dialog = new ExportProgressDialog(context, message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    /**
     * A guide to the screen's next step; its button closes it and calls the listener.
     */
    public static void showGuide(Context context, boolean cancelable, final View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // the theme's empty title strip would head it
        dialog.setContentView(R.layout.dialog_guide);
        dialog.setCancelable(cancelable);
        // dialog_guide must hold guide_ok, or findViewById gives null and this line throws.
        dialog.findViewById(R.id.guide_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the listener runs, so a listener that opens the next step does not
                // find this guide still shown. The listener must not be null, and it is not called
                // when the dialog is cancelled.
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        dialog.show();
    }

    /**
     * Copies an asset to a file; false when it cannot be copied.
     */
    public static boolean copyAsset(AssetManager assets, String assetPath, String filePath) {
        try {
            // Any IOException becomes false, and the caller learns nothing more.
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
