/*
 * Exercises the editor's soundtrack panel through EditorPanelTestBase, which opens the editor and
 * supplies the polling, idling, touch and export helpers. The first test deletes the default song
 * and picks another in the music library activity. The library's result is fed back to the editor,
 * and the new song is trimmed with the range seek bar. A second trim is cancelled, and the
 * exported list's audio line and muted video lines are checked. The second test sets the UI config
 * to edit mode 1, where fixed song and filter buttons set the soundtrack and the preview effect,
 * and checks what the export contains.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpkuisdk.fragment.MusicEditFragment;
import com.rd.xpkuisdk.manager.MusicStore;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** The soundtrack panel in the editor: the default song deleted, one from the library trimmed, the simple mode's songs. */
@RunWith(RobolectricTestRunner.class)
public class MusicPanelTest extends EditorPanelTestBase {

    /**
     * Builds a poll condition that holds once the session's music is song_g.mp3 starting at
     * exactly start. The same condition therefore waits both for the chosen song and for its saved
     * trim.
     */
    private static Callable<Boolean> musicStarts(final long start) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AudioObject music = EditorSession.getInstance().getMusic();
                return music != null && music.getDataSource().endsWith("song_g.mp3") && music.getStartTime() == start;
            }
        };
    }

    @Test
    public void aSongFromTheLibraryIsTrimmedAndExportedInsteadOfTheDeletedOne() throws Exception {
        openEditor();
        // The panel is looked up in the editor's fragment container, because it is the panel shown
        // right after the editor opens.
        MusicEditFragment panel = (MusicEditFragment) editor.getFragmentManager().findFragmentById(R.id.fl_fragment_container);
        View view = panel.getView();
        TextView name = (TextView) view.findViewById(R.id.tvMusicName);
        assertEquals(MusicEditFragment.musicName, name.getText()); // the built-in song the editor chose

        view.findViewById(R.id.ivMusicDelete).performClick();
        assertNull(EditorSession.getInstance().getMusic());
        assertEquals(app.getString(R.string.edit_music_add), name.getText());

        // the library: a song of the device added; it heads the history and becomes the soundtrack
        view.findViewById(R.id.ivMusicLibrary).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MoreMusicActivity.class.getName(), started.intent.getComponent().getClassName());
        // The library is built from the intent the editor started, so it sees the same extras. Its
        // song list is expected to read -;song_c;song_g;, which puts song_g at position 2.
        Activity library = Robolectric.buildActivity(MoreMusicActivity.class, started.intent).setup().get();
        ListView songs = MoreMusicActivityTest.list(library, 0);
        waitUntil(MoreMusicActivityTest.listShows(songs, "-;song_c;song_g;"));
        // Clicking row 2 selects song_g. Its add button then sets the library's result.
        songs.performItemClick(songs.getChildAt(2), 2, 2);
        idle(0);
        songs.getChildAt(2).findViewById(R.id.item_add).performClick();
        idle(0);
        // The library's result code, and its intent passed through parcelled, are delivered to the
        // editor as the answer to its request.
        shadowOf(editor).receiveResult(started.intent, shadowOf(library).getResultCode(),
                VideoEditActivityTest.parcelled(shadowOf(library).getResultIntent()));
        waitUntil(musicStarts(0));
        assertEquals("song_g", name.getText());
        assertNotNull(editor.getEditor()); // the preview's engine, built again for the song (the dubbing panel needs it)
        assertTrue(MusicStore.getInstance().getHistory().get(0).getPath().endsWith("song_g.mp3"));

        // trim: the start dragged to the middle, the preview played and paused, the volume raised; saved
        view.findViewById(R.id.ivMusicEdit).performClick();
        idle(100);
        ExpRangeSeekBarBaidu range = (ExpRangeSeekBarBaidu) editor.findViewById(R.id.rs_music_track_range_seek_bar);
        // Dragging the start handle from near the left edge to half the width is expected to set
        // the start near 4000, within 200.
        touch(range, MotionEvent.ACTION_DOWN, 8, 10);
        touch(range, MotionEvent.ACTION_MOVE, range.getWidth() / 2, 10);
        touch(range, MotionEvent.ACTION_UP, range.getWidth() / 2, 10);
        long start = range.getSelectedMinValue();
        assertEquals(4000, start, 200);
        assertTrue(panel.isMusicPlaying()); // from the new start
        assertFalse(editor.isPlaying());
        View play = editor.findViewById(R.id.iv_music_track_play);
        // The track's play button toggles the panel's music: the first click pauses it and the
        // second plays it again.
        play.performClick();
        assertFalse(panel.isMusicPlaying());
        play.performClick();
        assertTrue(panel.isMusicPlaying());
        View volume = editor.findViewById(R.id.vsbMusicFactor);
        // A touch at height 44 on the volume bar sets the factor that the export later shows as
        // factor(75).
        touch(volume, MotionEvent.ACTION_DOWN, 10, 44);
        touch(volume, MotionEvent.ACTION_UP, 10, 44);
        // Saving with the right button stores the trim in the session's music and hides the
        // soundtrack layout.
        editor.findViewById(R.id.right).performClick();
        waitUntil(musicStarts(start));
        assertFalse(panel.isMusicPlaying());
        assertEquals(View.GONE, editor.findViewById(R.id.rl_music_soundtrack_layout).getVisibility());

        // trimmed again and cancelled: the saved trim stays
        view.findViewById(R.id.ivMusicEdit).performClick();
        idle(100);
        // The end handle is dragged to three quarters and back press then cancels. The editor
        // stays open, and the export's clip range shows the saved start is unchanged.
        touch(range, MotionEvent.ACTION_DOWN, range.getWidth() - 8, 10);
        touch(range, MotionEvent.ACTION_MOVE, range.getWidth() * 3 / 4, 10);
        touch(range, MotionEvent.ACTION_UP, range.getWidth() * 3 / 4, 10);
        editor.onBackPressed();
        idle(100);
        assertFalse(editor.isFinishing());
        assertEquals(View.GONE, editor.findViewById(R.id.rl_music_soundtrack_layout).getVisibility());

        view.findViewById(R.id.tbOriginVoice).performClick(); // the videos' own sound off
        String list = export();
        // The deleted built-in song, stored under /assets/kxp/, must leave no line in the export.
        assertEquals(list, "", line(list, "/assets/kxp/"));
        assertTrue(list, line(list, "song_g.mp3").startsWith("AudioObject("));
        assertTrue(list, line(list, "song_g.mp3").contains("clip(" + start + "-8046)"));
        assertTrue(list, line(list, "song_g.mp3").endsWith("factor(75)"));
        // With the original sound off, each video's line ends in muted.
        assertTrue(list, line(list, "video_pattern.mp4").endsWith(",muted"));
        assertTrue(list, line(list, "video_bars.mp4").endsWith(",muted"));
    }

    @Test
    public void theSimpleModesSongAndFilterItemsAreExported() throws Exception {
        // Edit mode 1 is set before the editor opens, so the editor builds the simple mode's song
        // and filter buttons.
        XpkSdk.getXpksdkService().getUIConfig().editMode = 1;
        openEditor();
        editor.findViewById(R.id.sp_rl_music_faxian).performClick();
        assertTrue(EditorSession.getInstance().getMusic().getDataSource().endsWith("/JLK/02faxian.mp3"));
        // The none button clears the soundtrack and a later song replaces it, so only the last
        // song chosen, heibai, is exported.
        editor.findViewById(R.id.sp_rl_music_null).performClick();
        assertNull(EditorSession.getInstance().getMusic());
        editor.findViewById(R.id.sp_rl_music_heibai).performClick();
        assertTrue(editor.isPlaying());

        editor.findViewById(R.id.sp_rb_filter).performClick();
        // Idling 800 ms lets the filter container finish showing before its visibility is read.
        idle(800);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sp_rl_filter_container).getVisibility());
        editor.findViewById(R.id.sp_rl_filter4).performClick();
        assertEquals(43, previewEffect());

        String list = export();
        // The export's video line carries the filter as effect(43), next to the output size and
        // frame rate.
        assertTrue(list, list.contains(",effect(43),size(848x480),frameRate(30),"));
        assertTrue(list, line(list, "/JLK/03heibai.mp3").startsWith("AudioObject("));
        assertEquals(list, "", line(list, "02faxian"));
    }
}
