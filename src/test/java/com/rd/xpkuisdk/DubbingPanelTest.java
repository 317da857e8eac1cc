/*
 * Exercises the dubbing panel, whose clips are recorded where the playhead stands; recordAt
 * scrolls to a time and may hold the record button. The first test records two clips, deletes one
 * by pressing record over it, and sees a tap rejected as too short. It then sets the kept clip's
 * volume and saves. After that it records a clip and discards it on back, and checks the export
 * line. The second test blocks the recording folder and checks that sound stays on and no clip is
 * added. openPanel must follow openEditor and run again on each reopen, because it refreshes the
 * fields.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.fragment.AudioClip;
import com.rd.xpkuisdk.fragment.AudioEditFragment;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The dubbing panel in the editor: clips recorded at the playhead, one deleted, one too short, saved and exported. */
@RunWith(RobolectricTestRunner.class)
public class DubbingPanelTest extends EditorPanelTestBase {
    /**
     * Reset by each openPanel call, so they refer to the panel opened last.
     */
    private AudioEditFragment panel;
    private TimelineHorizontalScrollView timeline;
    private View record;

    private AudioEditFragment openPanel() {
        panel = (AudioEditFragment) tab(editor, R.id.rb_audio);
        timeline = (TimelineHorizontalScrollView) panel.getView().findViewById(R.id.audio_horizontal_scrollview);
        record = panel.getView().findViewById(R.id.iv_audio_record);
        return panel;
    }

    /** The user drags the timeline until the playhead is at the time; then holds record for holdMs (none: no hold). */
    private void recordAt(int ms, int holdMs) {
        ThumbNailLine line = (ThumbNailLine) panel.getView().findViewById(R.id.audio_subline_view);
        // The time is turned into pixels as ms * thumbWidth / 12000, computed in long so that the
        // product cannot overflow an int; 6000 ms with a width of 2400 px gives 1200 px.
        timeline.scrollToPosition((int) ((long) ms * (int) line.getThumbWidth() / 12000), false);
        idle(200);
        // A negative holdMs only moves the playhead; 0 is a press and an immediate lift.
        if (holdMs >= 0) {
            touch(record, MotionEvent.ACTION_DOWN, 5, 5);
            idle(holdMs);
            touch(record, MotionEvent.ACTION_UP, 5, 5);
            idle(200);
        }
    }

    @Test
    public void clipsRecordedAtThePlayheadAreSavedAndExportedOthersDropped() throws Exception {
        openEditor();
        openPanel();
        recordAt(1000, 1500);
        recordAt(6000, 1000);
        List<MediaObject> clips = panel.getAudioObjects();
        assertEquals(2, clips.size());
        // The second clip must begin where the playhead was, within 100 ms.
        assertEquals(6000, clips.get(1).getTimelineStart(), 100);

        recordAt(6500, -1); // the playhead on the second clip: record deletes it
        // A plain click rather than a hold, while the playhead is inside the clip.
        record.performClick();
        assertEquals(1, panel.getAudioObjects().size());
        recordAt(9000, 0); // a tap: too short
        // A tap is answered with the too-short toast and adds no clip.
        assertEquals("录音时间太短，请重试!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, panel.getAudioObjects().size());

        recordAt(2000, -1); // on the first clip: its volume
        View volume = editor.findViewById(R.id.vsbAudioFactor);
        // This press and lift on the volume bar set the value that is checked as 75 further down.
        touch(volume, MotionEvent.ACTION_DOWN, 10, 44);
        touch(volume, MotionEvent.ACTION_UP, 10, 44);
        panel.getView().findViewById(R.id.tv_audio_audition).performClick(); // plays it from the start
        assertTrue(editor.isPlaying());
        // The session already holds the one kept clip before right is pressed.
        assertEquals(1, EditorSession.getInstance().getAudioClips().size());
        editor.findViewById(R.id.right).performClick();
        idle(800);

        // a clip recorded, then discarded on back
        openPanel();
        recordAt(4000, 1000);
        editor.onBackPressed();
        VideoEditActivityTest.clickButton(DialogInterface.BUTTON_POSITIVE); // "放弃"
        idle(800);
        List<AudioClip> saved = EditorSession.getInstance().getAudioClips();
        assertEquals(1, saved.size());
        // The volume set earlier survived the save, and the discarded 4 s clip is not in the
        // session.
        assertEquals(75, saved.get(0).getVolume());
        openPanel(); // opened again, it shows the saved clip
        assertEquals(1, panel.getAudioObjects().size());
        editor.findViewById(R.id.right).performClick();
        idle(800);

        String list = export();
        // The recorded clip's export line is found by the word "recording" in its path.
        String clip = line(list, "recording");
        assertTrue(list, clip.startsWith("AudioObject("));
        assertTrue(list, clip.contains(",timeline(" + saved.get(0).getStart() + "-" + saved.get(0).getEnd() + "),"));
        // The clip was recorded at 1000 ms and held for 1500 ms, so it spans about 1000 to 2500.
        assertEquals(1000, saved.get(0).getStart(), 100);
        assertEquals(2500, saved.get(0).getEnd(), 100);
        // The volume of 75 is exported as its factor.
        assertTrue(list, clip.endsWith("factor(75)"));
    }

    @Test
    public void recordingThatCannotStartLeavesTheSoundOn() throws Exception {
        openEditor();
        openPanel();
        // The temp folder is deleted (possible only if it is empty) and a plain file put in its
        // place, so that recording cannot create its folder.
        File temp = new File(FileUtils.getFolder("temp"));
        temp.delete();
        temp.createNewFile(); // the recording's folder cannot be made
        recordAt(1000, 500);
        // A recording that fails must not leave the music stream muted.
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(0, panel.getAudioObjects().size());
    }
}
