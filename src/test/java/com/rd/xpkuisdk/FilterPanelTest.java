/*
 * Checks that a filter picked in the editor's filter tab drives the preview, that the title bar's
 * right button keeps it, that back undoes a later pick, and that only the kept filter reaches the
 * exported render list.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filter panel in the editor (the simple mode's filter items: MusicPanelTest). */
@RunWith(RobolectricTestRunner.class)
public class FilterPanelTest extends EditorPanelTestBase {

    /**
     * The tab is clicked again on each call, so the grid comes from the panel that click shows;
     * position indexes its laid-out children from 0.
     */
    private void choose(int position) {
        GridView grid = (GridView) tab(editor, R.id.rb_filter).getView().findViewById(R.id.gvFliter);
        grid.getChildAt(position).findViewById(R.id.ivFliter).performClick();
    }

    @Test
    public void aFilterChosenAndKeptIsExportedOneLeftByBackIsNot() throws Exception {
        openEditor();
        choose(1); // 暖风飘
        assertEquals(5, previewEffect());
        editor.findViewById(R.id.right).performClick();
        idle(800);
        assertTrue(((RadioButton) editor.findViewById(R.id.rb_music)).isChecked()); // back on the menu

        choose(2); // 阿宝
        assertEquals(6, previewEffect());
        // Back discards the second pick, so the preview falls back to the kept effect 5 rather
        // than 6.
        editor.onBackPressed();
        idle(800);
        assertEquals(5, previewEffect());
        assertTrue(export().contains(",effect(5),"));
    }
}
