/*
 * Previews a video clip at a speed the user picks and returns the clip's VideoOb with that speed.
 * Each radio button's tag holds its speed as a string, which is parsed both to pre-check the
 * current speed and to apply a new one. A change sets the speed on the clip and on the VideoOb,
 * then play() rebuilds the preview from a copy of the clip.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.VideoOb;

/**
 * Plays a video clip at the speed chosen (0.25 to 4 times); confirm returns its VideoOb with the
 * speed set on it and on its clip (video_info_key).
 */
public class SpeedPreviewActivity extends BaseActivity {
    private VideoOb videoOb;
    private EnhancePlaybackView playbackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.speed);
        setContentView(R.layout.activity_speed_preview);
        setViewText(R.id.title, pageName);
        videoOb = getIntent().getParcelableExtra("video_info_key");
        playbackView = (EnhancePlaybackView) findViewById(R.id.epvPreview);
        RadioGroup speeds = (RadioGroup) findViewById(R.id.rgSpeed);
        // Checks the button whose tag parses to exactly the VideoOb's current speed; the float
        // comparison is exact, so a tag that parses to a slightly different value leaves no button
        // checked.
        for (int i = 0; i < speeds.getChildCount(); i++) {
            RadioButton button = (RadioButton) speeds.getChildAt(i);
            button.setChecked(Float.parseFloat((String) button.getTag()) == videoOb.getSpeed());
        }
        // The listener is attached after the initial checking, so pre-checking a button does not
        // trigger a second play() on top of the one at the end of onCreate.
        speeds.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag must be a numeric string, or parseFloat throws.
                float speed = Float.parseFloat((String) group.findViewById(checkedId).getTag());
                ((VideoObject) videoOb.media).setSpeed(speed);
                // The speed is kept on the VideoOb as well as on its clip; the VideoOb is what
                // confirm hands back.
                videoOb.setSpeed(speed);
                play();
            }
        });
        play();
    }

    /** Plays a copy of the clip as it is now, without sound when all media are muted. */
    private void play() {
        // The view is given the result of copy(), and the mute flag is set on that result, so
        // muting the preview leaves videoOb.media as it is.
        VideoObject clip = (VideoObject) videoOb.media.copy();
        if (getIntent().getBooleanExtra("xpk_all_media_mute", false)) {
            clip.setMuted(true);
        }
        // The view is cleared before each add, so it never holds more than this one clip.
        playbackView.clearMedia();
        playbackView.addMedia(clip);
        playbackView.play();
    }

    @Override
    public void clickView(View view) {
        if (view.getId() == R.id.ebtnSure) {
            // The VideoOb goes back under the same key it arrived with.
            setResult(RESULT_OK, new Intent().putExtra("video_info_key", videoOb));
            finish();
        } else if (view.getId() == R.id.ebtnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground.
        playbackView.pause();
    }

    @Override
    protected void onDestroy() {
        // The view is released before the activity is torn down.
        playbackView.release();
        super.onDestroy();
    }
}
