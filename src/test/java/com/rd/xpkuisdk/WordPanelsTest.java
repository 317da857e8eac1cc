/*
 * Drives the editor's subtitle and word-effect tabs, with a content server started before each
 * test to serve styles. Each test opens a tab, adds a word at 1 s, downloads and picks the second
 * style, sets the size, and drags the word's end on the thumb line. It then adds a second word
 * near 9 s and deletes it, confirms, and checks both the session and the exported render list. The
 * fields hold the panel's views for the helpers, and openAndAdd must run first to set them. x
 * turns a time into a pixel offset on the thumb line, and seek scrolls the timeline to that
 * offset.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.rd.xpkuisdk.data.SubtitleStyleStore;
import com.rd.xpkuisdk.manager.SpecialStyleManager;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The subtitle and word-effect panels in the editor: a word added at 1 s, given the second style (downloaded from
 * the content server), size 2 and an end at 6 s; another added and deleted; saved and exported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordPanelsTest extends EditorPanelTestBase {
    private View panel;
    private ThumbNailLine line;
    private TimelineHorizontalScrollView timeline;

    @Before
    public void startServer() throws Exception {
        startContentServer();
    }

    private int x(int ms) {
        // Maps ms over the 12000 ms timeline onto the thumb width; the long product avoids int
        // overflow, e.g. a 1200 px width at 1000 ms gives 1200000 / 12000 = 100.
        return (int) ((long) ms * (int) line.getThumbWidth() / 12000);
    }

    private void seek(int ms) {
        timeline.scrollToPosition(x(ms), false);
        // Gives the panel time to follow the scroll before the next step reads the position.
        idle(200);
    }

    /** Opens the tab's panel; at 1 s adds a word, which shows once its (first) style is downloaded. */
    private void openAndAdd(int tab, int layout, int styles) throws Exception {
        openEditor();
        tab(editor, tab);
        panel = editor.findViewById(layout);
        line = (ThumbNailLine) panel.findViewById(R.id.subline_view);
        timeline = (TimelineHorizontalScrollView) panel.findViewById(R.id.priview_subtitle_line);
        styles(panel, styles);
        seek(1000);
        panel.findViewById(R.id.add_subtitle).performClick();
        waitForWord(editor.findViewById(R.id.linear_words), panel);
    }

    /** The second style: its download, then the style chosen; the size ruler at 2.0. */
    private void styleAndSize(final WordGroup second) throws Exception {
        final GridView grid = (GridView) panel.findViewById(R.id.special_style_gridview);
        // The first click on a style not yet downloaded starts its download; once the group
        // reports downloaded, the same click is repeated to select it.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return second.downloaded;
            }
        });
        idle(100);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        panel.findViewById(R.id.sp_size).performClick();
        idle(300);
        ((TimelineHorizontalScrollView) panel.findViewById(R.id.timeline_size)).scrollToPosition(150, false);
        idle(200);
    }

    /** The current word's end dragged on the thumb line to 6 s. */
    private void endAt6s() {
        // getItemTime gives the current word's start and end; index 1 is the end, converted by x
        // and shifted by the line's padding so the touch lands on the end handle.
        int end = line.getItemTime(line.getCurrentItemId())[1];
        int pad = line.getPadding();
        touch(line, MotionEvent.ACTION_DOWN, pad + x(end), 10);
        touch(line, MotionEvent.ACTION_MOVE, pad + x(6000), 10);
        touch(line, MotionEvent.ACTION_UP, pad + x(6000), 10);
    }

    private void deleteTheOneShown() {
        View delete = panel.findViewById(R.id.subtitle_del_item);
        // Delete is visible only while a word is selected at the current position; clicking it
        // must hide the button again.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
    }

    /** The word kept as made; the render list's pictures span its time, and only that. */
    private void assertSavedAndExported(WordInfo word, WordGroup style) throws Exception {
        assertEquals(style.id, word.getStyleId());
        assertEquals(2.0, word.getWordSize(), 0.01);
        // Start and end get 20 ms of tolerance for pixel rounding on the thumb line.
        assertEquals(1000, word.getStart(), 20);
        assertEquals(6000, word.getEnd(), 20);
        String list = export();
        // Captures the timeline start and end of every picture line; the loop keeps the earliest
        // start and the latest end.
        Matcher times = Pattern.compile("SubtitleEffectsObject\\(.*\\.png\\),.*,timeline\\((\\d+)-(\\d+)\\)").matcher(list);
        // Starting from the extremes means an export with no matching line leaves start at
        // MAX_VALUE and fails the check.
        int start = Integer.MAX_VALUE, end = 0;
        while (times.find()) {
            start = Math.min(start, Integer.parseInt(times.group(1)));
            end = Math.max(end, Integer.parseInt(times.group(2)));
        }
        assertEquals(list, word.getStart(), start);
        // The end allows 100 ms, while the start must match exactly.
        assertEquals(list, word.getEnd(), end, 100);
    }

    @Test
    public void subtitleTypedStyledSizedAndMovedIsExportedAnotherDeleted() throws Exception {
        openAndAdd(R.id.rb_word, R.id.edit_video_sub_layout, 2);
        ((EditText) panel.findViewById(R.id.subtitle_text)).setText("Hello");
        WordGroup style = SubtitleStyleStore.getInstance().getStyles().get(1);
        styleAndSize(style);
        endAt6s();
        panel.findViewById(R.id.save_special).performClick();
        idle(100);

        // The second word goes at 9 s, well after the first word's end at 6 s, so it is the one
        // shown when delete is clicked.
        seek(9000);
        panel.findViewById(R.id.add_subtitle).performClick();
        idle(300);
        panel.findViewById(R.id.save_special).performClick();
        idle(100);
        deleteTheOneShown();

        editor.findViewById(R.id.right).performClick();
        waitForPictures(true);
        // Only the first word survives the delete.
        assertEquals(1, EditorSession.getInstance().getSubtitles().size());
        WordInfo word = EditorSession.getInstance().getSubtitles().get(0);
        assertEquals("Hello", word.getText());
        assertSavedAndExported(word, style);
    }

    @Test
    public void wordEffectStyledSizedAndMovedIsExportedAnotherDeleted() throws Exception {
        openAndAdd(R.id.rb_special, R.id.edit_video_special_layout, 3);
        WordGroup style = SpecialStyleManager.getInstance().getStyles().get(1);
        styleAndSize(style);
        panel.findViewById(R.id.save_special).performClick(); // plays from its start until "sure"
        // Lets the playback that saving starts run its course before the next click.
        idle(2000);
        panel.findViewById(R.id.add_subtitle).performClick();
        idle(100);
        endAt6s();

        seek(9000);
        panel.findViewById(R.id.add_subtitle).performClick();
        idle(300);
        panel.findViewById(R.id.save_special).performClick();
        idle(500);
        panel.findViewById(R.id.add_subtitle).performClick();
        idle(100);
        // 9200 ms still lies inside the second word, so its delete button is shown.
        seek(9200);
        deleteTheOneShown();

        editor.findViewById(R.id.right).performClick();
        waitForPictures(false);
        // Word effects are kept in a list separate from subtitles, and only the first survives.
        assertEquals(1, EditorSession.getInstance().getWordEffects().size());
        assertSavedAndExported(EditorSession.getInstance().getWordEffects().get(0), style);
    }
}
