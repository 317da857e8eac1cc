package com.rd.xpkuisdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

/**
 * Shows a scan for songs (MusicLibrary) while it runs, then how many new songs it found. Its
 * button cancels the scan, and once the scan is over closes the dialog and reports it complete.
 */
public class ScanDialog extends Dialog {
    public interface ScanListener {
        void onScanComplete();

        void onCancel();
    }

    /**
     * Bound to the main looper, so the posts below reach the views from the scan's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView messageView;
    private final Button button;
    private ScanListener listener;
    /**
     * Written in a posted run and read in the click, both on the main thread.
     */
    private boolean finished;

    public ScanDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // the theme's empty title strip would head it
        setContentView(R.layout.dialog_scan);
        // The back key cannot close it, so it closes only through the button, which tells the
        // listener.
        setCancelable(false);
        messageView = (TextView) findViewById(R.id.scan_message);
        button = (Button) findViewById(R.id.scan_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the scan finishes after a cancel, its result is still posted to the closed
                // dialog. The listener has already had onCancel by then.
                dismiss();
                if (listener != null) {
                    if (finished) {
                        listener.onScanComplete();
                    } else {
                        listener.onCancel();
                    }
                }
            }
        });
    }

    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    /** From the scan's thread: the folder it is looking at. */
    public void onScanProgress(final String folder) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A posted run may land after the dialog has closed; it only changes the text.
                messageView.setText(getContext().getString(R.string.scan_progress, folder));
            }
        });
    }

    /** From the scan's thread: the scan is over. */
    public void onScanFinished(final int found) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finished = true;
                messageView.setText(getContext().getString(R.string.scan_result, found));
                button.setText(R.string.scan_done);
            }
        });
    }
}
