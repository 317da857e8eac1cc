package com.rd.xpkuisdk.model;

import android.content.Context;

/**
 * The transition between two clips in the transition panel's clip list: its id is its place
 * (1 between the first and the second clip), its icon and title those of the chosen style.
 */
public class TransitionItem extends FilterModel {

    public TransitionItem(Context context, int iconRes, int id, int titleRes) {
        // No parent view. The title is read from the resources once, here.
        super(context, null, id, iconRes, context.getString(titleRes));
    }
}
