/*
 * Plays a clip list on the playback view in Robolectric and records the listener's callbacks into
 * lists that the asserts read. The main looper is idled to let the view prepare and advance. The
 * first test checks that preparing reports the clips' summed duration and that media added
 * afterwards is refused. It then covers progress reports, seeking while paused and playing to
 * completion. The second test checks that togglePlayback called before preparation ends with the
 * view playing once the looper has run.
 */
package com.rd.xpk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rd.xpk.editor.core.SdkState;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EnhancePlaybackViewTest {

    @Test
    public void playsMediaOnTheEngine() {
        SdkState.initialize();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnhancePlaybackView view = new EnhancePlaybackView(activity, null);
        activity.setContentView(view);
        final ArrayList<String> events = new ArrayList<String>();
        final ArrayList<Integer> progress = new ArrayList<Integer>();
        view.setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            @Override
            public void onPrepared(EnhancePlaybackView v) {
                events.add("prepared " + v.getDuration());
            }

            @Override
            public void onProgress(EnhancePlaybackView v, int position) {
                progress.add(position);
            }

            @Override
            public boolean onError(EnhancePlaybackView v, int what, int extra) {
                events.add("error");
                return false;
            }

            @Override
            public void onCompletion(EnhancePlaybackView v) {
                events.add("completed");
            }
        });
        assertTrue(view.addMedia(new VideoObject("/v.mp4", 3000, 640, 360)));
        assertTrue(view.addMedia(new ImageObject("/i.jpg", 2000, 800, 600)));

        view.play();
        // Running the looper lets the view prepare; the first event reports 5000 ms, the 3000 ms
        // video plus the 2000 ms image.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prepared 5000", events.get(0));
        // Once the list is prepared, addMedia returns false and the late image is not taken.
        assertFalse(view.addMedia(new ImageObject("/late.jpg", 2000, 800, 600)));
        assertTrue(view.isPlaying());
        // The video width comes from the 640x360 video clip, not the 800x600 image.
        assertEquals(640, view.getVideoWidth());

        // After 400 ms of looper time, the last reported position must be at least 360 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(progress.get(progress.size() - 1) >= 360);

        // Seeking to 4000 and pausing must leave the position at 4000 while paused.
        view.seekTo(4000);
        view.pause();
        assertFalse(view.isPlaying());
        assertEquals(4000, view.getCurrentPosition());

        // From 4000 ms only 1000 ms remain, so 1100 ms of looper time reaches the end. Completion
        // must be the last event, and the last progress report must equal the full 5000 ms.
        view.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("completed", events.get(events.size() - 1));
        assertEquals(5000, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void togglePlaybackBeforePreparationPlaysOncePrepared() {
        SdkState.initialize();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnhancePlaybackView view = new EnhancePlaybackView(activity, null);
        activity.setContentView(view);
        assertTrue(view.addMedia(new VideoObject("/v.mp4", 3000, 640, 360)));

        // Called before play or any looper run, so the view has not been prepared yet.
        view.togglePlayback();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());
    }
}
