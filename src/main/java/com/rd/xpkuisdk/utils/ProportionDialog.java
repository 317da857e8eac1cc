package com.rd.xpkuisdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import com.rd.xpkuisdk.R;

/**
 * The choice of the preview's proportion; choosing closes the dialog.
 */
public class ProportionDialog extends Dialog {
    /**
     * A choice's index in this array is the number stored in selection, so reordering the array
     * changes the number each choice sets.
     */
    private static final int[] CHOICES = {R.id.proportion_auto, R.id.proportion_square,
            R.id.proportion_landscape, R.id.proportion_portrait};
    /** -1 none; 0 the clips' own, 1 square, 2 landscape, 3 portrait. */
    public int selection = -1;

    public ProportionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // the theme's empty title strip would head it
        setContentView(R.layout.dialog_proportion);
        for (int i = 0; i < CHOICES.length; i++) {
            final int choice = i;
            findViewById(CHOICES[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller reads the choice from this field after the dialog closes. Nothing
                    // else reports it.
                    selection = choice;
                    dismiss();
                }
            });
        }
    }

    /** Checks the choice that selection holds. */
    public void updateSelection() {
        // A selection of -1 or out of range leaves all four unchecked. Each id must be a
        // RadioButton in the layout, or the cast fails.
        for (int i = 0; i < CHOICES.length; i++) {
            ((RadioButton) findViewById(CHOICES[i])).setChecked(i == selection);
        }
    }
}
