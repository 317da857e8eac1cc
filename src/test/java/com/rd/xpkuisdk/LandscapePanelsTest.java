/*
 * Runs one long scenario on the landscape editor, opening each panel with button and closing it
 * with ok, which clicks the shared sure button and idles. The filter, a recording, removing the
 * music, a subtitle and a word effect follow on one session, so each later step sees what earlier
 * OKs kept. The final export must show the kept filter, the recording and both text layers, while
 * the removed music leaves no line.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** The panels of the landscape editor's buttons: what their OK keeps is exported, what their cancel leaves is not. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LandscapePanelsTest extends EditorPanelTestBase {

    private void button(int id) {
        // The long idle lets the panel open and settle before its children are looked up.
        editor.clickView(editor.findViewById(id));
        idle(1500);
    }

    private void ok() {
        editor.findViewById(R.id.public_menu_sure).performClick();
        idle(1500);
    }

    /** The add button of the panel's right column; a new one: once its style is downloaded and it shows. */
    private void add(int rightView) throws Exception {
        editor.findViewById(rightView).findViewById(R.id.add_special).performClick();
        final ViewGroup words = (ViewGroup) editor.findViewById(R.id.linear_words);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return words.getChildCount() > 0;
            }
        });
    }

    @Test
    public void whatEachPanelsOkKeepsIsExported() throws Exception {
        // Started first so the subtitle and word-effect panels find their styles on the server
        // when they open.
        startContentServer();
        openEditor();
        button(R.id.extbFilter);
        GridView filters = (GridView) editor.findViewById(R.id.hsvFliter).findViewById(R.id.gvFliter);
        filters.getChildAt(1).findViewById(R.id.ivFliter).performClick();
        ok();
        button(R.id.extbFilter);
        filters.getChildAt(2).findViewById(R.id.ivFliter).performClick();
        // The second pick shows in the preview, and cancel must bring back the effect 5 kept by
        // the earlier OK.
        assertEquals(6, previewEffect());
        editor.findViewById(R.id.public_menu_cancel).performClick();
        idle(1500);
        assertEquals(5, previewEffect());

        button(R.id.extbAudio);
        View record = editor.findViewById(R.id.rightViewAudio).findViewById(R.id.iv_audio_record);
        // Holding the record button for a second of idle time between down and up makes one
        // recording, which OK keeps as the only audio clip.
        touch(record, MotionEvent.ACTION_DOWN, 5, 5);
        idle(1000);
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        ok();
        assertEquals(1, EditorSession.getInstance().getAudioClips().size());

        button(R.id.extbMusic);
        editor.findViewById(R.id.ivLandDelete).performClick();
        ok();
        assertNull(EditorSession.getInstance().getMusic());

        button(R.id.extbSubtitle);
        // The subtitle panel lists 2 styles and the word-effect panel 3; each must be fully listed
        // before add is clicked.
        styles(editor.findViewById(R.id.edit_video_sub_layout), 2);
        add(R.id.rightViewSubtitle);
        ok();
        waitForPictures(true);
        assertEquals(1, EditorSession.getInstance().getSubtitles().size());

        View special = editor.findViewById(R.id.edit_video_special_layout);
        button(R.id.extbSpecial);
        styles(special, 3);
        add(R.id.rightViewSpecial);
        special.findViewById(R.id.save_special).performClick(); // plays from its start until "sure"
        idle(1000);
        add(R.id.rightViewSpecial);
        ok();
        waitForPictures(false);
        assertEquals(1, EditorSession.getInstance().getWordEffects().size());

        String list = export();
        assertTrue(list, list.contains(",effect(5),"));
        assertTrue(list, line(list, "/xpk/temp/recording_").startsWith("AudioObject("));
        // No line may name a file under /assets/kxp/, so the music removed by the delete button
        // and OK stays out of the export.
        assertEquals(list, "", line(list, "/assets/kxp/"));
        // The subtitle's picture spans 0 to 2000 on the timeline, while the word effect's picture
        // is written as a subtitle effects object.
        assertTrue(list, line(list, "/cache/word_0.png").contains(",timeline(0-2000),")); // the subtitle
        assertTrue(list, line(list, "/cache/word_0j_").startsWith("SubtitleEffectsObject(")); // the word effect
    }
}
