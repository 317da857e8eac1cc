package com.rd.xpkuisdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.rd.gallery.IVideo;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.fragment.PhotoSelectFragment;
import com.rd.xpkuisdk.fragment.VideoSelectFragment;
import com.rd.xpkuisdk.model.MediaItem;
import com.rd.xpkuisdk.utils.ToastUtils;

import java.util.ArrayList;

/**
 * The media picker, the SDK's first screen: the device's videos and photos in two tabs, chosen in
 * order. Started by the host app (normal mode: the choice goes on to the editor) and by
 * EditPreviewActivity with the boolean extra "追加资源" (append mode: the choice comes back as
 * media objects under "extra_media_list", with "extra_media_objects_ext_isextpic" 0, or 1 for a
 * text picture and its "extra_ext_pic_info"); "edit.addmenu.addimage" shows the photos alone.
 */
public class SelectMediaActivity extends BaseActivity implements PhotoSelectFragment.PhotoSelectListener {
    /** Cell 0 of both grids is the text board, which opens ExtPhotoActivity (request 105). */
    public static boolean showTextBoardItem = true;
    /** EditPreviewActivity clears it (on back and on a new intent); nothing sets or reads it. */
    public static boolean resultPending;

    /**
     * onActivityResult treats only this code as ExtPhotoActivity's result.
     */
    public static final int REQUEST_TEXT_PICTURE = 105;
    private boolean appendMode;
    private boolean videosShown;
    private VideoSelectFragment videoFragment;
    private PhotoSelectFragment photoFragment;
    private TextView confirmView;
    /** The chosen media in the order of choice; item i has number i + 1. */
    private final ArrayList<MediaItem> selection = new ArrayList<MediaItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "SelectMedia";
        setContentView(R.layout.activity_select_media);
        appendMode = getIntent().getBooleanExtra("追加资源", false);
        boolean imagesOnly = getIntent().getBooleanExtra("edit.addmenu.addimage", false);
        confirmView = (TextView) findViewById(R.id.select_media_confirm);
        setViewVisible(R.id.select_media_tab_video, !imagesOnly);
        setViewVisible(R.id.select_media_bucket,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        FragmentManager manager = getSupportFragmentManager();
        // After a recreation the manager has restored both fragments under their tags. New ones
        // are added only when none exist, so the container never holds two of each.
        videoFragment = (VideoSelectFragment) manager.findFragmentByTag("videos");
        photoFragment = (PhotoSelectFragment) manager.findFragmentByTag("photos");
        if (videoFragment == null) {
            videoFragment = new VideoSelectFragment();
            photoFragment = new PhotoSelectFragment();
            manager.beginTransaction().add(R.id.select_media_content, videoFragment, "videos")
                    .add(R.id.select_media_content, photoFragment, "photos").commit();
        }
        // With photos only, the video tab is hidden and the photos show first.
        showTab(!imagesOnly);
        updateConfirm();
    }

    private void showTab(boolean videos) {
        videosShown = videos;
        findViewById(R.id.select_media_tab_video).setSelected(videos);
        findViewById(R.id.select_media_tab_photo).setSelected(!videos);
        getSupportFragmentManager().beginTransaction().show(videos ? videoFragment : photoFragment)
                .hide(videos ? photoFragment : videoFragment).commit();
    }

    private void updateConfirm() {
        confirmView.setText(getString(R.string.select_media_confirm, selection.size()));
    }

    @Override
    public void clickView(View view) {
        int id = view.getId();
        if (id == R.id.select_media_cancel) {
            finish();
        } else if (id == R.id.select_media_tab_video) {
            showTab(true);
        } else if (id == R.id.select_media_tab_photo) {
            showTab(false);
        } else if (id == R.id.select_media_bucket) {
            if (videosShown) {
                videoFragment.onBucketClick(view);
            } else {
                photoFragment.onBucketButtonClick(view);
            }
        } else if (id == R.id.select_media_confirm) {
            confirm();
        }
    }

    private void confirm() {
        if (selection.isEmpty()) {
            ToastUtils.showToast(this, R.string.select_media_none);
            return;
        }
        ArrayList<MediaObject> mediaList = new ArrayList<MediaObject>();
        for (MediaItem item : selection) {
            // Paths the engine can't open give null and are left out. The list can then be shorter
            // than the selection, or empty.
            MediaObject media = EnhanceVideoEditor.createMediaObject(item.media.getDataPath());
            if (media != null) {
                mediaList.add(media);
            }
        }
        // In append mode the choice goes back to EditPreviewActivity. Otherwise the editor opens
        // over this screen, which stays beneath it.
        if (appendMode) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("extra_media_list", mediaList);
            data.putExtra("extra_media_objects_ext_isextpic", 0);
            setResult(RESULT_OK, data);
            finish();
        } else {
            startActivity(new Intent(this, VideoEditActivity.class).putParcelableArrayListExtra("extra_media_list", mediaList));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TEXT_PICTURE && resultCode == RESULT_OK && appendMode) {
            // the text picture goes back as it came: "extra_media_list", isextpic 1, "extra_ext_pic_info"
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == REQUEST_TEXT_PICTURE && resultCode == RESULT_OK) {
            // In normal mode only the media list goes on to the editor.
            startActivity(new Intent(this, VideoEditActivity.class).putParcelableArrayListExtra("extra_media_list",
                    data.<MediaObject>getParcelableArrayListExtra("extra_media_list")));
        }
    }

    /** The place of item (a photo, or a video) in the selection, or -1. */
    private int indexOf(MediaItem item) {
        for (int i = 0; i < selection.size(); i++) {
            MediaItem chosen = selection.get(i);
            // A photo and a video may share an id, so their kinds are compared too.
            if (chosen.id == item.id && (chosen.media instanceof IVideo) == (item.media instanceof IVideo)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onMediaSelected(MediaItem mediaItem) {
        selection.add(mediaItem);
        // A new item takes the last place, whose number is the new size.
        mediaItem.number = selection.size();
        updateConfirm();
    }

    @Override
    public void onMediaDeselected(MediaItem mediaItem) {
        int index = indexOf(mediaItem);
        if (index >= 0) {
            // Later items move up, and the loop renumbers them. For example, removing number 2 of
            // 4 makes 3 and 4 into 2 and 3.
            selection.remove(index);
        }
        for (int i = 0; i < selection.size(); i++) {
            selection.get(i).number = i + 1;
        }
        updateConfirm();
    }

    /** A chosen item listed again (another folder): it takes its old place. */
    @Override
    public void onMediaAdded(MediaItem mediaItem) {
        int index = indexOf(mediaItem);
        if (index >= 0) {
            // The newly listed object takes the stale one's place, so later renumbering reaches
            // the one on screen.
            selection.set(index, mediaItem);
            mediaItem.number = index + 1;
        }
    }

    /** The numbers changed: both grids show them again. */
    @Override
    public void onSelectionChanged() {
        // A renumbering can touch items in either tab, so both grids are redrawn.
        videoFragment.refreshAdapter();
        photoFragment.refreshGrid();
    }

    /** While the folder popup of the landscape layout is shown, the bar above the grid goes. */
    @Override
    public void setBucketPanelVisible(boolean visible, boolean animate) {
        View bar = findViewById(R.id.select_media_bar);
        if (animate) {
            // The bar fades out as the popup shows and fades in as it goes.
            bar.startAnimation(AnimationUtils.loadAnimation(this,
                    visible ? android.R.anim.fade_out : android.R.anim.fade_in));
        }
        bar.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
