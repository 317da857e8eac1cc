package com.rd.xpkuisdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

/**
 * An export's progress in a bar and in per cent, with a cancel button. The button asks the
 * CancelListener when there is one, and else cancels the dialog.
 */
public class ExportProgressDialog extends Dialog {
    private final ProgressBar progressBar;
    private final TextView percentText;
    private CancelListener cancelListener;

    public interface CancelListener {
        void onCancelClick();
    }

    public ExportProgressDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // the theme's empty title strip would head it
        // Must follow requestWindowFeature: a window feature requested after the content is set
        // throws.
        setContentView(R.layout.dialog_export_progress);
        ((TextView) findViewById(R.id.export_message)).setText(message);
        progressBar = (ProgressBar) findViewById(R.id.export_progress);
        percentText = (TextView) findViewById(R.id.export_percent);
        findViewById(R.id.export_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancelClick();
                } else {
                    // cancel() also calls any OnCancelListener set on the dialog.
                    cancel();
                }
            }
        });
        setProgress(0);
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    public void setMax(int max) {
        progressBar.setMax(max);
        // Redraws the per cent against the new max; the bar keeps its progress within max.
        setProgress(progressBar.getProgress());
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        int max = progressBar.getMax();
        // Counted in long, since progress * 100 overflows int above about 21 million. 50 of 200
        // shows 25%, and a max of 0 shows 0%.
        percentText.setText((max > 0 ? (int) ((long) progressBar.getProgress() * 100 / max) : 0) + "%");
    }
}
