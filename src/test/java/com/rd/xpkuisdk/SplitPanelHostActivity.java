/*
 * Test activity that builds by hand the view tree VideoSplitPanel reads from the part edit screen,
 * giving each view the id the panel looks up, and then creates the panel with the root and itself
 * as its callback. Of the callback methods, only onConfirm and onConfirmAt do anything: they keep
 * the lists handed to them in confirmedPieces and splitPieces for tests to read, and the rest
 * ignore their calls.
 */
package com.rd.xpkuisdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.util.ArrayList;

/**
 * Test host of the split panel, as the part edit screen holds it: the views it looks up on the
 * screen's root, and its callback, which keeps the pieces it is handed.
 */
public class SplitPanelHostActivity extends Activity implements VideoSplitPanel.EditorCallback {
    /**
     * Created last in onCreate, after setContentView, so every view the panel looks up already
     * exists under the root.
     */
    public VideoSplitPanel panel;
    /**
     * Null until onConfirmAt runs; it then holds the list object the panel passed, as given.
     */
    public ArrayList<VideoObject> splitPieces;
    public ArrayList<VideoObject> confirmedPieces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PriviewLayout root = new PriviewLayout(this, null);
        root.setId(R.id.mroot_priview_layout);
        PriviewLinearLayout content = new PriviewLinearLayout(this, null);
        content.setId(R.id.the_priview_layout_content);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The preview frame gets a fixed height of 200 px; its layout params exist at this point
        // because addView has already set default ones.
        add(content, new FrameLayout(this), R.id.rlPreview).getLayoutParams().height = 200;
        LinearLayout splitLayout = new LinearLayout(this);
        splitLayout.setOrientation(LinearLayout.VERTICAL);
        add(content, splitLayout, R.id.split_layout);
        add(splitLayout, new TextView(this), R.id.split_item_progress);
        add(splitLayout, new TextView(this), R.id.tvEnd);
        TimelineHorizontalScrollView timeline = new TimelineHorizontalScrollView(this);
        add(splitLayout, timeline, R.id.priview_edit_split);
        LinearLayout strip = new LinearLayout(this);
        // The thumbnail strip sits inside the timeline, under a LinearLayout that carries the
        // timeline_media id.
        add(timeline, strip, R.id.timeline_media);
        add(strip, new VideoThumbNailView(this, null), R.id.split_videoview);
        add(splitLayout, new Button(this), R.id.prepare_split);
        add(splitLayout, new Button(this), R.id.public_menu_sure);
        add(splitLayout, new Button(this), R.id.public_menu_cancel);
        // The dragged layout starts out hidden, while the trash view next to it stays visible.
        add(root, new FrameLayout(this), R.id.thelinearDraggedLayout).setVisibility(View.GONE);
        add(root, new DraggedView(this, null), R.id.dragged_info_trash_View);
        setContentView(root);
        panel = new VideoSplitPanel(this, root, this);
    }

    /**
     * Sets the id before adding the child, and returns the child so a caller can set its size or
     * visibility in the same statement.
     */
    private static View add(ViewGroup parent, View child, int id) {
        child.setId(id);
        parent.addView(child);
        return child;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSelectSegment(int positionMs) {
    }

    @Override
    public void onConfirm(ArrayList<VideoObject> videos) {
        confirmedPieces = videos;
    }

    @Override
    public void onConfirmAt(ArrayList<VideoObject> videos, int positionMs) {
        splitPieces = videos;
    }

    @Override
    public void onStopScroll() {
    }

    @Override
    public void onPositionChanged(int positionMs) {
    }

    @Override
    public void onStartScroll() {
    }

    @Override
    public void onSeekTo(int positionMs) {
    }
}
