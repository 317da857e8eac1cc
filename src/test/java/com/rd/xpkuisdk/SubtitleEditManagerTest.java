/*
 * Drives the subtitle panel through a real host activity backed by the content server. A subtitle
 * is added at a scrolled playhead, typed, styled, given a downloaded font, stretched in time and
 * saved, and the test checks what the session keeps and the engine picture it becomes. A second
 * test checks that a delete or a drag given up at the exit prompt leaves the session as it was
 * saved. Timeline positions are converted with the thumb line's width standing for 5000 ms, so one
 * pixel is worth 5000 / width ms, and that figure plus 1 is the tolerance on every time the test
 * asserts.
 */
package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.EditorPanelTestBase.idle;
import static com.rd.xpkuisdk.EditorPanelTestBase.touch;
import static com.rd.xpkuisdk.EditorPanelTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.data.FontStore;
import com.rd.xpkuisdk.data.SubtitleStyleStore;
import com.rd.xpkuisdk.fragment.PanelHostActivity;
import com.rd.xpkuisdk.layout.SubtitleLayoutCallback;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The subtitle panel as the editor builds it: a subtitle added at the playhead, typed, given a style
 * and a font downloaded from the content server, moved in time, saved, and made into the engine's
 * picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubtitleEditManagerTest {
    /**
     * Built fresh for each test by openEditor; the two tests share nothing but the singletons the
     * stores and EditorSession keep.
     */
    private PanelHostActivity host;
    private SubtitleEditManager manager;
    private View panelView;
    /**
     * Receives the subtitle's on-screen view; it is given a fixed 240x160 size so the word view's
     * 3:1 shape can be checked.
     */
    private FrameLayout words;
    /**
     * Each value onCountChanged reports, in order, so a test can assert both how many callbacks
     * came and with what count.
     */
    private final ArrayList<Integer> counts = new ArrayList<Integer>();

    @Before
    public void openEditor() throws Exception {
        // The host must exist before the stores are initialised, because they are given its
        // application.
        host = PanelHostActivity.open(PanelHostActivity.class, "Movies/video_bars.mp4");
        EditorPanelTestBase.startContentServer();
        SubtitleStyleStore.getInstance().init(host.getApplication());
        FontStore.getInstance().init(host.getApplication());
        words = new FrameLayout(host);
        ((ViewGroup) host.playbackView.getParent()).addView(words, new FrameLayout.LayoutParams(240, 160));
        panelView = LayoutInflater.from(host).inflate(R.layout.edit_word_panel, host.panelContainer, false);
        host.panelContainer.addView(panelView);
        // Inflated against the panel container only for its layout params; it is never added to
        // the hierarchy and is handed straight to the manager.
        View right = LayoutInflater.from(host).inflate(R.layout.edit_word_right, host.panelContainer, false);
        manager = new SubtitleEditManager(host.getWindow().getDecorView(), new SubtitleEditManager.Callback() {
            @Override
            public void onCountChanged(int count) {
                counts.add(count);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onExportVisibility(boolean visible) {
            }

            @Override
            public void onLandscapeChanged(boolean landscape) {
            }

            @Override
            public void onAdjustLayout(boolean visible) {
            }
        }, host, words, right, new TextView(host));
        manager.initLayout(panelView, false);
        // The test registers the manager's receivers itself, so download-done broadcasts with
        // these actions reach the manager while the test runs.
        host.registerReceiver(manager.subtitleReceiver, new IntentFilter("sub_downLoaded"));
        host.registerReceiver(manager.fontReceiver, new IntentFilter("TTF_downLoaded"));
        idle(0);
    }

    @Test
    public void subtitleIsTypedStyledMovedInTimeSavedAndMadeIntoAPicture() throws Exception {
        manager.show(words);
        final GridView grid = (GridView) panelView.findViewById(R.id.special_style_gridview);
        final ListView fonts = (ListView) panelView.findViewById(R.id.subtitle_font_list);
        // Waits for both lists to load from the content server and for the first style's icon to
        // land in the style directory before anything is clicked.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 2 && fonts.getAdapter().getCount() == 2
                        && new File(SubtitleStyleStore.getDirectory(), "subtitle_icons/boxed.png").isFile();
            }
        });
        // The first font is not yet downloaded, and its label carries the arrow; item 1 is waited
        // on below until its label is the bare name.
        assertEquals("mono ↓", fonts.getAdapter().getItem(0));

        // add at 1 s: a subtitle of the default length, with the first style downloaded and applied
        TimelineHorizontalScrollView timeline = (TimelineHorizontalScrollView) panelView.findViewById(R.id.priview_subtitle_line);
        final ThumbNailLine line = (ThumbNailLine) panelView.findViewById(R.id.subline_view);
        // The thumb line spans 5000 ms; with a width of 500 px, 1000 ms scrolls to 1000 * 500 /
        // 5000 = 100 px and the tolerance is 5000 / 500 + 1 = 11 ms.
        final int width = (int) line.getThumbWidth();
        timeline.scrollToPosition(1000 * width / 5000, false);
        idle(200);
        assertEquals(1000, host.getPlaybackPosition(), 5000 / width + 1);
        panelView.findViewById(R.id.add_subtitle).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Adding the subtitle starts the first style's download; the wait also requires
                // exactly one word view, three times as wide as it is tall.
                return SubtitleStyleStore.getInstance().getStyles().get(0).downloaded && words.getChildCount() == 1
                        && words.getChildAt(0).getHeight() * 3 == words.getChildAt(0).getWidth();
            }
        });
        ((EditText) panelView.findViewById(R.id.subtitle_text)).setText("Hello");

        // a font: downloaded, kept by the font store, applied
        panelView.findViewById(R.id.sp_font).performClick();
        // Position and id 1 pick the second font, which is then downloaded; its label drops the
        // arrow once it is done.
        fonts.performItemClick(fonts.getChildAt(1), 1, 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "serif".equals(fonts.getAdapter().getItem(1));
            }
        });
        // The path the font store records for that font, which the saved subtitle must carry as
        // its font.
        String font = FontStore.getInstance().getFonts().get(1).path;
        assertTrue(new File(font).isFile());

        // in time: its end dragged on the thumb line from 3 s to 4 s
        int id = line.getCurrentItemId();
        int pad = line.getPadding();
        // x is the line's left padding plus the time in pixels; pressing at 3 s grabs the end of a
        // subtitle that starts at 1 s, and releasing at 4 s moves that end there.
        touch(line, MotionEvent.ACTION_DOWN, pad + 3000 * width / 5000, 10);
        touch(line, MotionEvent.ACTION_MOVE, pad + 4000 * width / 5000, 10);
        touch(line, MotionEvent.ACTION_UP, pad + 4000 * width / 5000, 10);
        panelView.findViewById(R.id.save_special).performClick();
        idle(0);
        // Only the save button has fired the count callback so far, once, with one subtitle.
        assertEquals("[1]", counts.toString());
        assertEquals(1, manager.save());
        assertEquals(1, manager.exit());
        WordInfo word = EditorSession.getInstance().getSubtitles().get(0);
        assertEquals(id, word.getId());
        assertEquals("Hello", word.getText());
        assertEquals(font, word.getFont());
        assertEquals(1000, word.getStart(), 5000 / width + 1);
        assertEquals(4000, word.getEnd(), 5000 / width + 1);
        // The subtitle's vertical centre sits at 0.85 of the frame height, the place it is given
        // when added.
        assertEquals(0.85, word.getCenter()[1], 0.01);

        // the engine's picture: the styled subtitle at its place on the 480x320 video, for its time
        SubtitleEffectsObject picture = remakePictures().get(0);
        assertEquals(word.getStart(), picture.getTimelineStart());
        assertEquals(word.getEnd(), picture.getTimelineEnd());
        // Left and top are truncated separately, then right and bottom add the truncated size,
        // e.g. left ratio 0.25 and width ratio 0.5 give 120 and 120 + 240 = 360.
        Rect place = new Rect((int) (word.getLeftRatio() * 480), (int) (word.getTopRatio() * 320), 0, 0);
        place.right = place.left + (int) (word.getWidthRatio() * 480);
        place.bottom = place.top + (int) (word.getHeightRatio() * 320);
        assertEquals(place, picture.getOutputRect());
        Bitmap image = BitmapFactory.decodeFile(picture.getDataSource());
        // The rendered picture keeps the word view's 3:1 shape.
        assertEquals(image.getHeight() * 3, image.getWidth());
        // Samples a pixel 4 px in from the left edge at mid height, where the applied style must
        // draw in strong blue with little red.
        int frame = image.getPixel(4, image.getHeight() / 2);
        assertTrue(Color.blue(frame) > 100 && Color.red(frame) < 80);

        // the editor's start builds the same picture from what the session keeps
        ArrayList<SubtitleEffectsObject> rebuilt = manager.buildSubtitles(480, 320);
        assertEquals(picture.getDataSource(), rebuilt.get(0).getDataSource());
        assertEquals(place, rebuilt.get(0).getOutputRect());
    }

    @Test
    public void subtitleDeletedOrMovedAndGivenUpStaysAsSaved() throws Exception {
        // a subtitle added at 1 s and saved
        manager.show(words);
        final GridView grid = (GridView) panelView.findViewById(R.id.special_style_gridview);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 2;
            }
        });
        TimelineHorizontalScrollView timeline = (TimelineHorizontalScrollView) panelView.findViewById(R.id.priview_subtitle_line);
        ThumbNailLine line = (ThumbNailLine) panelView.findViewById(R.id.subline_view);
        int width = (int) line.getThumbWidth();
        timeline.scrollToPosition(1000 * width / 5000, false);
        idle(200);
        panelView.findViewById(R.id.add_subtitle).performClick();
        // The shared helper waits for the word view to appear after the add click.
        EditorPanelTestBase.waitForWord(words, panelView);
        ((EditText) panelView.findViewById(R.id.subtitle_text)).setText("Hello");
        panelView.findViewById(R.id.save_special).performClick();
        assertEquals(1, manager.save());
        assertEquals(1, manager.exit());
        remakePictures();
        ArrayList<WordInfo> saved = new ArrayList<WordInfo>();
        // A copy, so later edits to the session's subtitle cannot change this record of the saved
        // state.
        saved.add(EditorSession.getInstance().getSubtitles().get(0).copy());

        // Step 0 deletes the subtitle and step 1 drags its end from 3 s to 4 s; each change is
        // then given up at the exit prompt.
        for (int step = 0; step < 2; step++) {
            manager.show(words);
            timeline.scrollToPosition(1000 * width / 5000, false);
            idle(200);
            if (step == 0) {
                panelView.findViewById(R.id.subtitle_del_item).performClick();
            } else {
                // its end dragged on the thumb line from 3 s to 4 s
                int pad = line.getPadding();
                touch(line, MotionEvent.ACTION_DOWN, pad + 3000 * width / 5000, 10);
                touch(line, MotionEvent.ACTION_MOVE, pad + 4000 * width / 5000, 10);
                touch(line, MotionEvent.ACTION_UP, pad + 4000 * width / 5000, 10);
            }
            // back asks; given up, the pictures are made again
            assertEquals(0, manager.exit());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "放弃"
            idle(0);
            remakePictures();
            // Relies on WordInfo equality: after giving up, the session must hold exactly the
            // saved subtitle, restored even when it was deleted.
            assertEquals(saved, EditorSession.getInstance().getSubtitles());
        }
    }

    /** As the editor's onClosed: the session's subtitle made into its picture; the pictures. */
    private ArrayList<SubtitleEffectsObject> remakePictures() throws Exception {
        // Filled from the callback, so it stays empty until loadSubtitles finishes its
        // asynchronous work.
        final ArrayList<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();
        manager.loadSubtitles(480, 320, new SubtitleLayoutCallback() {
            @Override
            public void onComplete(ArrayList<SubtitleEffectsObject> result) {
                effects.addAll(result);
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The session is expected to hold exactly one subtitle; a result of any other size
                // never satisfies the wait.
                return effects.size() == 1;
            }
        });
        return effects;
    }
}
