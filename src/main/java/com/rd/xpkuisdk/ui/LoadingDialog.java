package com.rd.xpkuisdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

/**
 * A spinning progress with a message.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // the theme's empty title strip would head it
        // Must follow requestWindowFeature: a window feature requested after the content is set
        // throws.
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.loading_message)).setText(message);
    }
}
