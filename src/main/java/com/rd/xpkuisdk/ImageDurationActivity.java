/*
 * Maps the picture's duration onto seek-bar steps of 100 ms above 500 ms, shows the value as the
 * bar moves, and on confirm turns the bar's position back into milliseconds.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.RdSeekBar;
import com.rd.xpkuisdk.ui.SwitchButton;
import com.rd.xpkuisdk.utils.TimeFormat;

/**
 * Sets how long a picture shows, 0.5 to 10 s. Confirm returns the duration for all pictures
 * (extra_media_objects_ext_applytoall) or, for this one, its VideoOb with the new range
 * (extra_media_objects).
 */
public class ImageDurationActivity extends BaseActivity {
    private static final int MIN_DURATION = 500;
    private static final int STEP = 100;
    private VideoOb videoOb;
    private RdSeekBar durationBar;
    private SwitchButton applyToAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.image_duration);
        setContentView(R.layout.activity_image_duration);
        setViewText(R.id.title, pageName);
        videoOb = getIntent().getParcelableExtra("video_info_key");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, a sixteenth of the pixels, since the image
        // only serves as a preview.
        options.inSampleSize = 4;
        ((ImageView) findViewById(R.id.ivImage)).setImageBitmap(BitmapFactory.decodeFile(videoOb.media.getDataSource(), options));
        applyToAll = (SwitchButton) findViewById(R.id.sbApplyToAll);
        durationBar = (RdSeekBar) findViewById(R.id.sbDuration);
        // (10000 - 500) / 100 = 95 steps, so the top of the bar is 10 s.
        durationBar.setMax((10000 - MIN_DURATION) / STEP);
        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setViewText(R.id.tvDuration, TimeFormat.format(getDuration(), true, false));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Integer division drops part steps, e.g. 3050 ms gives step 25, which reads back as 3000
        // ms.
        durationBar.setProgress((videoOb.media.getDuration() - MIN_DURATION) / STEP);
        // The listener fires only when the progress actually changes, so the label is also set
        // directly for the case where the step equals the bar's current one.
        setViewText(R.id.tvDuration, TimeFormat.format(getDuration(), true, false));
    }

    private int getDuration() {
        // Step p means 500 + p × 100 ms, e.g. step 25 gives 3000 ms.
        return MIN_DURATION + durationBar.getProgress() * STEP;
    }

    @Override
    public void clickView(View view) {
        if (view.getId() == R.id.ebtnSure) {
            int duration = getDuration();
            Intent intent = new Intent();
            if (applyToAll.isChecked()) {
                // Applied to all, only the duration in ms goes back, and this picture's VideoOb is
                // left unchanged.
                intent.putExtra("extra_media_objects_ext_applytoall", duration);
            } else {
                ImageObject image = (ImageObject) videoOb.media;
                // The picture now runs from 0 to the chosen duration, and the VideoOb's start,
                // position and offset fields take its start time while its end, end position and
                // total length take its end time.
                image.setTimeRange(0, duration);
                image.setDuration(duration);
                videoOb.startTime = videoOb.startPos = videoOb.offset = image.getStartTime();
                videoOb.endTime = videoOb.endPos = videoOb.totalLength = image.getEndTime();
                intent.putExtra("extra_media_objects", videoOb);
            }
            setResult(RESULT_OK, intent);
            finish();
        } else if (view.getId() == R.id.ebtnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
