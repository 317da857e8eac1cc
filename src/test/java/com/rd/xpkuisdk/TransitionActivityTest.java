package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpkuisdk.ui.AddItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The transition picker as EditPreviewActivity opens it, and the style table AddItem builds from. */
@RunWith(RobolectricTestRunner.class)
public class TransitionActivityTest {

    @Before
    public void setUp() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication());
        TestMedia.install(RuntimeEnvironment.getApplication());
    }

    private static Activity open(int type, int time) {
        return Robolectric.buildActivity(TransitionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TransitionActivity.class).putExtra("transition_type", type).putExtra("transition_time", time)).setup().get();
    }

    /** The style items' titles, in order; the checked one in brackets. */
    private static String styles(Activity picker) {
        return EditorPanelTestBase.titles((LinearLayout) picker.findViewById(R.id.ll_transition_styles));
    }

    @Test
    public void returnsTheChosenStyleAndTimeForOneGap() {
        Activity picker = open(5, 800);
        assertEquals("无 回忆 闪白 闪黑 [向左] 向右 向上 向下 风车 马赛克 表", styles(picker));
        assertEquals("0:00.8", ((TextView) picker.findViewById(R.id.tvTransitionTime)).getText());

        ((LinearLayout) picker.findViewById(R.id.ll_transition_styles)).getChildAt(1).performClick();
        ((SeekBar) picker.findViewById(R.id.sbTransitionTime)).setProgress(12);
        assertEquals("0:01.5", ((TextView) picker.findViewById(R.id.tvTransitionTime)).getText());
        picker.findViewById(R.id.ebtnSure).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, result.getIntExtra("transition_type", -1));
        assertEquals(1500, result.getIntExtra("transition_time", -1));
        assertFalse(result.getBooleanExtra("transition_apply_to_all", true));
    }

    @Test
    public void aGapWithoutTransitionStartsAtNoneAndCanBeAppliedToAll() {
        Activity picker = open(-1, 1000);
        assertTrue(styles(picker).startsWith("[无] 回忆"));
        picker.findViewById(R.id.sbApplyToAll).performClick();
        picker.findViewById(R.id.ebtnSure).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(1, result.getIntExtra("transition_type", -1));
        assertEquals(1000, result.getIntExtra("transition_time", -1));
        assertTrue(result.getBooleanExtra("transition_apply_to_all", false));
    }

    @Test
    public void aGapBuildsTheTransitionOfItsStyleFromTheOneTable() {
        File storage = Environment.getExternalStorageDirectory();
        ImageObject first = (ImageObject) EnhanceVideoEditor.createMediaObject(new File(storage, "Movies/video_bars.mp4").getPath());
        ImageObject second = (ImageObject) EnhanceVideoEditor.createMediaObject(new File(storage, "DCIM/Camera/video_pattern.mp4").getPath());
        AddItem left = new AddItem(5, 800);
        left.buildTransition(first, second, RuntimeEnvironment.getApplication());
        assertTrue(left.transition instanceof TransitionLeft);
        assertEquals(800, left.transition.getDuration());

        AddItem wind = new AddItem(9);
        wind.buildTransition(first, second, RuntimeEnvironment.getApplication());
        assertTrue(wind.transition instanceof TransitionApng);
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "xpk/assets/transition/wind.kxfx").isFile());

        AddItem none = new AddItem(1);
        none.buildTransition(first, second, RuntimeEnvironment.getApplication());
        assertNull(none.transition);
        left.buildTransition(0, first, second, RuntimeEnvironment.getApplication());
        assertNull(left.transition);
    }
}
