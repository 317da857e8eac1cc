/*
 * Drives the transition picker screen under Robolectric and checks what it returns. The picker is
 * opened in two ways: directly with a type and a time in its Intent, or from part edit after a gap
 * is tapped. The tests check the result Intent the picker hands back and the render list exported
 * afterwards. setUp opens the editor first, because the picker's style row takes its titles from
 * the editor's style table. open builds the picker with the two extras, row finds the picker's
 * style row, and choose runs the part-edit helpers of other test classes to reach the picker
 * exactly as part edit starts it.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.xpk.editor.EnhancePlaybackView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The transition picker as part edit opens it, on the editor's style table, and the gaps' transitions exported. */
@RunWith(RobolectricTestRunner.class)
public class TransitionActivityTest extends EditorPanelTestBase {

    @Before
    public void setUp() throws Exception {
        openEditor(); // the editor fills its style table
    }

    private Activity open(int type, int time) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test looks them up; the time is in milliseconds, shown to the user with one decimal
        // (800 reads as 0:00.8).
        return Robolectric.buildActivity(TransitionActivity.class, new Intent(app,
                TransitionActivity.class).putExtra("transition_type", type).putExtra("transition_time", time)).setup().get();
    }

    private static LinearLayout row(Activity picker) {
        return (LinearLayout) picker.findViewById(R.id.ll_transition_styles);
    }

    @Test
    public void returnsTheChosenStyleAndTimeForOneGap() {
        Activity picker = open(6, 800);
        // The selected style is the one shown in brackets: type 6 marks the seventh title,
        // counting 无 as index 0.
        assertEquals("无 风车 回忆 马赛克 向上 向下 [向左] 向右 闪白 闪黑 表", titles(row(picker)));
        assertEquals("0:00.8", ((TextView) picker.findViewById(R.id.tvTransitionTime)).getText());

        // Child 2 of the row is the third title, and the type returned is that index; a bar
        // progress of 12 is expected to read 0:01.5 and come back as 1500 ms.
        row(picker).getChildAt(2).performClick();
        ((SeekBar) picker.findViewById(R.id.sbTransitionTime)).setProgress(12);
        assertEquals("0:01.5", ((TextView) picker.findViewById(R.id.tvTransitionTime)).getText());
        picker.findViewById(R.id.ebtnSure).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, result.getIntExtra("transition_type", -1));
        assertEquals(1500, result.getIntExtra("transition_time", -1));
        // The default passed is true, so this holds only if the picker wrote the flag and wrote it
        // as false.
        assertFalse(result.getBooleanExtra("transition_apply_to_all", true));
    }

    @Test
    public void aGapWithoutTransitionStartsAtNoneAndCanBeAppliedToAll() {
        // Type -1 means a gap without a transition; the picker marks 无 (index 0), and confirming
        // without another choice returns 0 rather than -1.
        Activity picker = open(-1, 1000);
        assertTrue(titles(row(picker)).startsWith("[无] 风车"));
        picker.findViewById(R.id.sbApplyToAll).performClick();
        picker.findViewById(R.id.ebtnSure).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(0, result.getIntExtra("transition_type", -1));
        assertEquals(1000, result.getIntExtra("transition_time", -1));
        // The default here is false, so only an explicit true from the switch passes.
        assertTrue(result.getBooleanExtra("transition_apply_to_all", false));
    }

    /** The style at index of the picker that part edit opens for the gap in cell, confirmed. */
    private static void choose(EditPreviewActivity partEdit, int cell, int index) {
        EditPreviewActivityTest.tap(partEdit, cell);
        partEdit.findViewById(R.id.preview_transition).performClick();
        // The part-edit helpers are reused so the picker is built from the Intent part edit
        // actually started, and its confirm is handed back the same way.
        Activity picker = EditPreviewActivityTest.screen(partEdit, TransitionActivity.class);
        row(picker).getChildAt(index).performClick();
        EditPreviewActivityTest.answer(partEdit, picker, R.id.ebtnSure);
    }

    @Test
    public void aFlashKeepsTheTimelineWindShortensItAndBothAreExportedWithTheirClasses() throws Exception {
        EditPreviewActivity partEdit = VideoEditActivityTest.openPartEdit(editor);
        EnhancePlaybackView player = (EnhancePlaybackView) partEdit.findViewById(R.id.epvPreview);
        choose(partEdit, 1, 8); // 闪白
        choose(partEdit, 3, 1); // 风车
        // Evaluates to 6900 ms; only the wind choice is expected to change where the player
        // stands, the flash none.
        assertEquals(3000 + 5000 - 1000 - 100, player.getCurrentPosition()); // the second clip's end, less wind alone

        VideoEditActivityTest.confirm(editor, partEdit);
        String list = export();
        // The whole list is passed as the message so a failure prints the export; line returns the
        // line containing the text, and startsWith ties each transition to its class, the wind
        // being found by its effect file.
        assertTrue(list, line(list, "TransitionBlinkWhite(").startsWith("TransitionBlinkWhite("));
        assertTrue(list, line(list, "wind.kxfx").startsWith("TransitionApng("));
    }
}
