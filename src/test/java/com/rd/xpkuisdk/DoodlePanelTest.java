/*
 * Drives the editor's doodle panel with native graphics so that drawn pixels can be read back. The
 * timeline is scrolled so that the playhead sits at 1 s, two strokes are drawn, and the second is
 * undone. The saved doodle is then checked, first in its bitmap and then in its time range on the
 * thumbnail line. Last, it returns to the menu and looks for the doodle's range in the export
 * listing.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.fragment.DoodleFragment;
import com.rd.xpkuisdk.fragment.MusicEditFragment;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The doodle panel in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodlePanelTest extends EditorPanelTestBase {

    /**
     * A press at x 20, a move to 120 and a lift at 200, all on row y, so each stroke crosses x
     * 100, where the pixel checks look.
     */
    private static void stroke(View view, int y) {
        touch(view, MotionEvent.ACTION_DOWN, 20, y);
        touch(view, MotionEvent.ACTION_MOVE, 120, y);
        touch(view, MotionEvent.ACTION_UP, 200, y);
    }

    @Test
    public void aDoodleDrawnUndoneInPartAndGivenATimeIsExported() throws Exception {
        openEditor();
        DoodleFragment panel = (DoodleFragment) tab(editor, R.id.rb_doodle);
        ThumbNailLine line = (ThumbNailLine) panel.getView().findViewById(R.id.audio_subline_view);
        // width is the thumbnail line's length in pixels for the whole 12000 ms, so 1000 * width /
        // 12000 is the offset of 1 s; with a width of 1200 px that is 100 px.
        int width = (int) line.getThumbWidth();
        ((TimelineHorizontalScrollView) panel.getView().findViewById(R.id.audio_horizontal_scrollview))
                .scrollToPosition(1000 * width / 12000, false);
        // Lets the scroll's posted work run, so the new doodle starts at the playhead.
        idle(200);
        panel.getView().findViewById(R.id.tv_dooele_add_doodle_text_view).performClick();
        idle(100);
        View drawing = editor.findViewById(R.id.pv_video_edit_drawing_view);
        assertEquals(View.VISIBLE, drawing.getVisibility());
        stroke(drawing, 40);
        stroke(drawing, 120);
        panel.getView().findViewById(R.id.iv_mosaic_privious).performClick(); // undo: the second stroke goes
        editor.findViewById(R.id.right).performClick(); // saves the doodle
        idle(100);
        assertFalse(panel.isEditing());
        SubtitleEffectsObject doodle = panel.getDoodles().get(0);
        Bitmap picture = BitmapFactory.decodeFile(doodle.getDataSource());
        // (100, 40) lies on the kept first stroke and must be solid red; (100, 120) lay on the
        // undone stroke and must be fully transparent.
        assertEquals(Color.RED, picture.getPixel(100, 40));
        assertEquals(0, Color.alpha(picture.getPixel(100, 120)));

        // its time: from the playhead to the end, its end dragged back to 6 s
        int pad = line.getPadding();
        // The middle of the line (pad + width / 2) is 6 s, inside the doodle, which runs from 1 s
        // to the end, so this tap selects it; the press at pad + width then takes its end, and the
        // drag to the middle puts the end at 6 s.
        touch(line, MotionEvent.ACTION_DOWN, pad + width / 2, 10); // selects it
        touch(line, MotionEvent.ACTION_UP, pad + width / 2, 10);
        touch(line, MotionEvent.ACTION_DOWN, pad + width, 10);
        touch(line, MotionEvent.ACTION_MOVE, pad + width / 2, 10);
        touch(line, MotionEvent.ACTION_UP, pad + width / 2, 10);
        // The tolerance is one pixel's worth of time plus one ms for rounding; with a width of
        // 1200 px it is 11 ms.
        assertEquals(6000, panel.getDoodles().get(0).getTimelineEnd(), 12000 / width + 1);

        editor.onBackPressed(); // back to the menu, the doodle kept
        idle(800);
        // Back must land on the MusicEditFragment menu in the fragment container and leave the
        // editor open.
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.fl_fragment_container) instanceof MusicEditFragment);
        assertFalse(editor.isFinishing());
        String list = export();
        // The export line is found by the doodle's bitmap path.
        String exported = line(list, doodle.getDataSource());
        assertTrue(list, exported.startsWith("SubtitleEffectsObject("));
        // The range must use the start and end that the panel holds after the drag.
        assertTrue(list, exported.contains(",timeline(" + doodle.getTimelineStart() + "-" + panel.getDoodles().get(0).getTimelineEnd() + "),"));
        assertEquals(1000, doodle.getTimelineStart(), 12000 / width + 1);
    }
}
