package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.rd.xpkuisdk.musiclist.TransitionAdapter;

/**
 * A row of effect items that scrolls sideways: the items of its adapter are put in its container,
 * the LinearLayout it holds.
 */
public class HorizontalListViewEx extends HorizontalScrollView {
    private LinearLayout container;

    public HorizontalListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    /**
     * setContainer must be called first, since the adapter is attached to the container held at
     * this call.
     */
    public void setListAdapter(TransitionAdapter adapter) {
        adapter.attach(container);
    }
}
