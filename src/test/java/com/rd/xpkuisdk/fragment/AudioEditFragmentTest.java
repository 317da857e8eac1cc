package com.rd.xpkuisdk.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.TestMedia;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.VerticalSeekBar;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEditFragmentTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void holdingRecordDubsAClipFromThePlayheadOnTheTimeline() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PanelHostActivity host = Robolectric.buildActivity(PanelHostActivity.class).setup().get();
        TestMedia.install(host);
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/video_bars.mp4");
        host.playbackView.addMedia(EnhanceVideoEditor.createMediaObject(video.getPath()));
        host.pausePlayback();
        idle(0);
        // as the editor opens the dubbing panel: its volume panel handed over, then shown
        AudioEditFragment panel = new AudioEditFragment();
        LinearLayout factorLayout = new LinearLayout(host);
        VerticalSeekBar volume = new VerticalSeekBar(host, null);
        volume.setId(R.id.vsbAudioFactor);
        factorLayout.addView(volume);
        panel.setFactorLayout(factorLayout);
        panel.setProgressTracking(true);
        host.getFragmentManager().beginTransaction().replace(host.panelContainer.getId(), panel).commit();
        idle(400);
        TimelineHorizontalScrollView timeline =
                (TimelineHorizontalScrollView) panel.getView().findViewById(R.id.audio_horizontal_scrollview);
        ThumbNailLine line = (ThumbNailLine) panel.getView().findViewById(R.id.audio_subline_view);
        int width = (int) line.getThumbWidth();
        int tolerance = 5000 / width + 1;

        // the user puts the playhead at 1 s, then holds the record button for 1.5 s
        timeline.scrollToPosition(1000 * width / 5000, false);
        idle(200);
        View record = panel.getView().findViewById(R.id.iv_audio_record);
        touch(record, MotionEvent.ACTION_DOWN);
        idle(1500);
        touch(record, MotionEvent.ACTION_UP);
        idle(200);

        List<MediaObject> dubbing = panel.getAudioObjects();
        assertEquals(1, dubbing.size());
        MediaObject clip = dubbing.get(0);
        assertEquals(1000, clip.getTimelineStart(), tolerance);
        assertEquals(2500, clip.getTimelineEnd(), 100);
        // the recording: a real file as long as the hold
        MediaObject recording = EnhanceVideoEditor.createMediaObject(clip.getDataSource());
        assertEquals(1500, recording.getDuration(), 100);
        // scrolled back over it, its item on the thumb line is current and lies at the clip's times
        timeline.scrollToPosition(2000 * width / 5000, false);
        idle(200);
        int id = line.getCurrentItemId();
        assertNotEquals(-1, id);
        assertArrayEquals(new int[]{clip.getTimelineStart(), clip.getTimelineEnd()}, line.getItemTime(id));
    }
}
