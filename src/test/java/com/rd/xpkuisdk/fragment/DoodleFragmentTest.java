/*
 * Tests the doodle panel as the editor hosts it, in PanelHostActivity over a 5000 ms sample clip,
 * with native graphics so pictures are really drawn and decoded. Each test opens the host, commits
 * a fresh DoodleFragment with the host's drawing surface, and lets the looper run before it looks
 * up the timeline scroll view and the thumbnail line. The helper x maps milliseconds to pixels
 * over the thumb width. With it, the tests check how playback and scrolls move each other, how a
 * doodle is saved from the drawing surface at the playhead, and how the thumb line selects an item
 * and drags its start.
 */
package com.rd.xpkuisdk.fragment;

import static com.rd.xpkuisdk.EditorPanelTestBase.idle;
import static com.rd.xpkuisdk.EditorPanelTestBase.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;


/**
 * The timeline widgets' rules, through the doodle panel as the editor hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleFragmentTest {
    private PanelHostActivity host;
    private DoodleFragment panel;
    private TimelineHorizontalScrollView timeline;
    private ThumbNailLine line;

    @Before
    public void openPanel() throws Exception {
        host = PanelHostActivity.open(PanelHostActivity.class, "Movies/video_bars.mp4");
        // This 5000 ms duration is what x and every tolerance below divide by.
        assertEquals(5000, host.getDuration());
        panel = new DoodleFragment();
        host.getFragmentManager().beginTransaction().replace(host.panelContainer.getId(), panel).commit();
        panel.setDrawingView(host.drawingView);
        // commit is asynchronous: the fragment's view exists only after idle runs the main looper,
        // so the views are looked up after this.
        idle(300);
        timeline = (TimelineHorizontalScrollView) panel.getView().findViewById(R.id.audio_horizontal_scrollview);
        line = (ThumbNailLine) panel.getView().findViewById(R.id.audio_subline_view);
    }

    private int x(int ms) {
        // The product is done in long so it cannot overflow int; with a 600 px width, 3000 ms
        // gives 3000*600/5000 = 360 px.
        return (int) ((long) ms * (int) line.getThumbWidth() / 5000);
    }

    @Test
    public void timelineTurnsTimeToPixelsAndBack() {
        int width = (int) line.getThumbWidth();
        assertTrue(width > 0);
        // playback moves the timeline as the app: the time under the play line is the position
        final int[] position = new int[1];
        host.addPlaybackListener(new com.rd.xpkuisdk.AudioEditHost.PlayerListener() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onCompletion() {
            }

            @Override
            public void onProgress(int pos, int duration) {
                position[0] = pos;
            }
        });
        host.startPlayback();
        idle(1500);
        // updatePlayIcon pauses the host's player, so the position stays put while the assertions
        // read it.
        host.updatePlayIcon();
        assertTrue(position[0] > 1000);
        assertEquals(x(position[0]), timeline.getScrollX());
        // One pixel spans 5000/width ms, so times read back from a scroll offset may be off by
        // that much plus rounding; the delta allows for it.
        assertEquals(position[0], timeline.getProgress(), 5000 / width + 1);

        // a scroll the app makes does not move the player; a scroll the user makes seeks it
        int before = host.getPlaybackPosition();
        // The true flag marks a scroll made by the app, which leaves the player where it was;
        // false below marks a user scroll, which seeks.
        timeline.scrollToPosition(x(3000), true);
        idle(200);
        assertEquals(before, host.getPlaybackPosition());
        timeline.scrollToPosition(x(4000), false);
        assertEquals(4000, host.getPlaybackPosition(), 5000 / width + 1);

        // the finger drags the timeline back: the player follows, and ends where the finger lifts
        touch(timeline, MotionEvent.ACTION_DOWN, 200, 10);
        touch(timeline, MotionEvent.ACTION_MOVE, 230, 10);
        touch(timeline, MotionEvent.ACTION_MOVE, 260, 10);
        touch(timeline, MotionEvent.ACTION_UP, 260, 10);
        idle(200);
        assertTrue(timeline.getScrollX() < x(4000));
        assertEquals((long) timeline.getScrollX() * 5000 / width, host.getPlaybackPosition(), 5000 / width + 1);
        // The drag leaves the player paused, at the time under the point where the finger lifted.
        assertFalse(host.isPlaying());
    }

    @Test
    public void playbackStartedAsThePanelOpensMovesTheTimelineOnceItIsBuilt() {
        panel = new DoodleFragment();
        host.getFragmentManager().beginTransaction().replace(host.panelContainer.getId(), panel).commit();
        idle(0);
        host.startPlayback(); // before the timeline is built, 200 ms after the view
        // idle(300) passes the build delay; the timeline must then catch up with the position
        // playback reached, within one pixel.
        idle(300);
        host.updatePlayIcon();
        timeline = (TimelineHorizontalScrollView) panel.getView().findViewById(R.id.audio_horizontal_scrollview);
        line = (ThumbNailLine) panel.getView().findViewById(R.id.audio_subline_view);
        assertEquals(x(host.getPlaybackPosition()), timeline.getScrollX(), 1);
    }

    @Test
    public void aDoodleWhosePictureCannotBeWrittenIsNotAdded() throws Exception {
        File root = new File(FileUtils.getRootPath());
        File moved = new File(root.getPath() + ".moved");
        // Moving the root away and putting a plain file at its path makes any folder creation
        // under it fail.
        assertTrue(root.renameTo(moved));
        assertTrue(root.createNewFile()); // no folder can be made for the picture
        try {
            panel.getView().findViewById(R.id.tv_dooele_add_doodle_text_view).performClick();
            idle(50);
            touch(host.drawingView, MotionEvent.ACTION_DOWN, 20, 40);
            touch(host.drawingView, MotionEvent.ACTION_UP, 200, 40);
            panel.getView().findViewById(R.id.iv_doodle_mosaic_done).performClick();
            idle(50);
            assertFalse(panel.isEditing());
            assertTrue(panel.getDoodles().isEmpty());
        } finally {
            // The finally restores storage whatever the outcome: the plain file is deleted first
            // so the rename can take its path back.
            root.delete();
            moved.renameTo(root);
        }
    }

    @Test
    public void doodleIsPlacedAtThePlayheadAndSelectedAndMovedOnTheThumbLine() throws Exception {
        // a doodle added and cancelled leaves nothing behind
        panel.getView().findViewById(R.id.tv_dooele_add_doodle_text_view).performClick();
        // Cancelling straight after adding must leave nothing; the single doodle counted at the
        // end confirms it.
        panel.getView().findViewById(R.id.iv_doodle_mosaic_cancel).performClick();
        // The playhead at 1000 ms becomes the new doodle's start.
        host.seekTo(1000);
        panel.getView().findViewById(R.id.tv_dooele_add_doodle_text_view).performClick();
        idle(50);
        assertTrue(panel.isEditing());
        assertEquals(View.VISIBLE, host.drawingView.getVisibility());
        touch(host.drawingView, MotionEvent.ACTION_DOWN, 20, 40);
        touch(host.drawingView, MotionEvent.ACTION_MOVE, 120, 40);
        // The stroke runs along y 40 from x 20 to 200, so pixel (100, 40) lies on it and (100,
        // 120) stays transparent.
        touch(host.drawingView, MotionEvent.ACTION_UP, 200, 40);
        panel.getView().findViewById(R.id.iv_doodle_mosaic_done).performClick();
        idle(50);

        // the doodle: its picture, shown from the playhead to the end of the video
        assertFalse(panel.isEditing());
        SubtitleEffectsObject doodle = panel.getDoodles().get(0);
        assertEquals(1000, doodle.getTimelineStart());
        assertEquals(5000, doodle.getTimelineEnd());
        Bitmap picture = BitmapFactory.decodeFile(doodle.getDataSource());
        // The picture takes the drawing surface's 240 px width from the host's 240x160 layout.
        assertEquals(240, picture.getWidth());
        assertEquals(Color.RED, picture.getPixel(100, 40));
        assertEquals(0, Color.alpha(picture.getPixel(100, 120)));

        // a tap on its item on the thumb line makes it current; the item lies at its times
        int pad = line.getPadding();
        // -1 means no item is current.
        assertEquals(-1, line.getCurrentItemId());
        // A tap at 3000 ms lands inside the doodle's item, which spans 1000 to 5000 ms.
        touch(line, MotionEvent.ACTION_DOWN, pad + x(3000), 10);
        touch(line, MotionEvent.ACTION_UP, pad + x(3000), 10);
        int id = line.getCurrentItemId();
        assertNotEquals(-1, id);
        assertArrayEquals(new int[]{pad + x(1000), pad + x(5000)}, line.getItemPosition(id));

        // dragging its start moves the doodle's start
        touch(line, MotionEvent.ACTION_DOWN, pad + x(1000), 10);
        touch(line, MotionEvent.ACTION_MOVE, pad + x(2000), 10);
        touch(line, MotionEvent.ACTION_UP, pad + x(2000), 10);
        assertEquals(2000, panel.getDoodles().get(0).getTimelineStart(), 5000 / (int) line.getThumbWidth() + 1);
        assertEquals(5000, panel.getDoodles().get(0).getTimelineEnd());
        assertEquals(1, panel.getDoodles().size());
        // The change reaches the host through refreshMedia, which refreshCount counts.
        assertNotEquals(0, host.refreshCount);
    }
}
