/*
 * Keeps one clip's rotation, mirror flag and crop in the media object it was given, shows them on
 * a single still frame, and sends that same object back on confirm. Every click changes the object
 * first and then redraws the preview from it, so the object is the screen's only state.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.model.VideoOb;

/**
 * Rotates a clip by quarter turns, mirrors it and crops it to a proportion, on a frame of the
 * clip; confirm returns the clip (video_info_key) and its VideoOb (extra_media_ob).
 */
public class CropRotateMirrorActivity extends BaseActivity {
    /** The crops offered, width / height; 0 none. The clip's crop mode holds the one chosen. */
    private static final float[] CROPS = {0, 1, 16 / 9f};
    private static final int[] CROP_NAMES = {R.string.crop_none, R.string.crop_square, R.string.crop_wide};
    private ImageObject media;
    private VideoOb videoOb;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.crop_rotate_mirror);
        setContentView(R.layout.activity_crop_rotate_mirror);
        setViewText(R.id.title, pageName);
        media = getIntent().getParcelableExtra("video_info_key");
        videoOb = getIntent().getParcelableExtra("extra_media_ob");
        preview = (ImageView) findViewById(R.id.ivCropPreview);
        // A short-lived editor on a copy of the clip serves only to grab the first frame, and it
        // is released whether or not prepare succeeds.
        EnhanceVideoEditor editor = new EnhanceVideoEditor(this);
        editor.addMedia(media.copy());
        if (editor.prepare(false)) {
            // The frame is 320 px wide with the clip's proportion, e.g. 320 / (16/9) = 180 px
            // high; max(1, …) keeps a very wide clip from giving a zero height, which createBitmap
            // rejects.
            Bitmap frame = Bitmap.createBitmap(320, Math.max(1, (int) (320 / media.getAspectRatio())), Bitmap.Config.ARGB_8888);
            editor.grabFrame(0, frame);
            preview.setImageBitmap(frame);
        }
        editor.release();
        showState();
    }

    private void showState() {
        preview.setRotation(media.getRotation());
        // A horizontal scale of -1 draws the preview mirrored left to right.
        preview.setScaleX(media.isMirror() ? -1 : 1);
        ((TextView) findViewById(R.id.btnCrop)).setText(CROP_NAMES[media.getCropMode()]);
    }

    @Override
    public void clickView(View view) {
        int id = view.getId();
        if (id == R.id.btnRotate) {
            media.setRotation(media.getRotation() + 90);
        } else if (id == R.id.btnMirror) {
            media.setMirror(!media.isMirror());
        } else if (id == R.id.btnCrop) {
            // The mode steps round the three crops, 0 to 1 to 2 and back to 0, where no rect is
            // built and null is passed to setRects.
            int crop = (media.getCropMode() + 1) % CROPS.length;
            Rect rect = null;
            if (CROPS[crop] > 0) {
                rect = new Rect();
                MediaObject.computeViewport(media.getBaseWidth(), media.getBaseHeight(), CROPS[crop], rect);
            }
            media.setRects(rect, null);
            media.setCropMode(crop);
        } else if (id == R.id.ebtnSure) {
            setResult(RESULT_OK, new Intent().putExtra("video_info_key", media).putExtra("extra_media_ob", videoOb));
            finish();
        } else if (id == R.id.ebtnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
        showState();
    }
}
