/*
 * Tests the transition and theme panels in a Host subclass that supplies three clips and records
 * what the panels push back. The transition test checks the style and clip rows, previews a chosen
 * transition next to the clip before its gap, saves a choice, and handles a returned result when
 * the chosen transition's files are gone. The theme test installs one theme package and waits for
 * the list to load. It then applies the theme and checks the head duration, audio and title it
 * brings, and that the preview rect follows the playback position.
 */
package com.rd.xpkuisdk.fragment;

import static com.rd.xpkuisdk.EditorPanelTestBase.idle;
import static com.rd.xpkuisdk.EditorPanelTestBase.titles;
import static com.rd.xpkuisdk.EditorPanelTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.TransitionPanelTest;
import com.rd.xpkuisdk.manager.IThemeSession;
import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.theme.manager.ThemeCache;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The transition and theme panels hosted as the editor hosts them, with one item of each downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTransitionPanelTest {
    /**
     * Keeps the last list given to refreshMedia in preview and the last setPreviewRect visibility
     * in previewRect, for assertions to read.
     */
    public static class Host extends PanelHostActivity implements AudioEditHost.PreviewCallback {
        final List<ImageObject> clips = new ArrayList<ImageObject>();
        List<MediaObject> preview;
        boolean previewRect;

        @Override
        public List<ImageObject> getImageObjects() {
            return clips;
        }

        @Override
        public void refreshMedia(boolean keepRatio, List<MediaObject> objects) {
            // super keeps refreshCount counting.
            super.refreshMedia(keepRatio, objects);
            preview = objects;
        }

        @Override
        public void setPreviewRect(boolean visible, RectF previewRect) {
            this.previewRect = visible;
        }
    }

    private Host host;

    @Before
    public void openHost() throws Exception {
        host = PanelHostActivity.open(Host.class, "Movies/video_bars.mp4");
        // Two videos and a photo, in this order; the clip row shows them with a gap between each
        // pair.
        for (String clip : new String[]{"Movies/video_bars.mp4", "DCIM/Camera/video_pattern.mp4", "DCIM/Camera/photo_pattern.jpg"}) {
            host.clips.add((ImageObject) EnhanceVideoEditor.createMediaObject(
                    new File(Environment.getExternalStorageDirectory(), clip).getPath()));
        }
    }

    @Test
    public void transitionPanelShowsTheStylesAndTheClipsAndPreviewsAChosenTransition() throws Exception {
        // Prepares Ripple as an already downloaded transition, which is why it ends the style row.
        TransitionPanelTest.rippleDownloadedEarlier();

        TransitionFragment panel = new TransitionFragment();
        host.getFragmentManager().beginTransaction().replace(host.panelContainer.getId(), panel).commit();
        idle(200);
        LinearLayout styles = (LinearLayout) panel.getView().findViewById(R.id.ll_container_layout_id);
        LinearLayout clips = (LinearLayout) panel.getView().findViewById(R.id.ll_container_layout_id2);
        // titles joins the children's titles; the bracketed one is the selected item.
        assertEquals("更多 [无] 回忆 闪白 闪黑 向左 向右 向上 向下 Ripple", titles(styles));
        // Clip durations alternate with the two gaps; both gaps start with no transition, and the
        // first is selected.
        assertEquals("00:05 [无] 00:03 无 00:04", titles(clips));
        assertEquals("共3个片段", ((TextView) panel.getView().findViewById(R.id.mediaObj_count)).getText().toString());

        // Child 3 is the second gap, between the second video and the photo, and clicking it moves
        // the brackets there.
        clips.getChildAt(3).performClick();
        styles.getChildAt(5).performClick();
        // The preview holds three objects: the second clip's source at index 0 and the chosen
        // transition at index 2.
        assertEquals(3, host.preview.size());
        assertEquals(host.clips.get(1).getDataSource(), host.preview.get(0).getDataSource());
        assertTrue(host.preview.get(2) instanceof TransitionLeft);
        assertEquals("00:05 无 00:03 [无] 00:04", titles(clips));

        styles.getChildAt(9).performClick();
        assertTrue(host.preview.get(2) instanceof TransitionApng);
        // A choice only previews until saveChanges; the list is still empty before it.
        assertEquals(0, panel.getTransitions().size());
        panel.saveChanges();
        assertTrue(panel.getTransitions().get(0) instanceof TransitionApng);

        // random styles until the second gap has Ripple; Ripple is deleted, and the library's answer
        // resets that gap to none, with no transition
        TextView second = (TextView) clips.getChildAt(3).findViewById(R.id.item_title);
        // The loop ends only once a random pick gives the second gap Ripple.
        while (!second.getText().toString().equals("Ripple")) {
            panel.getView().findViewById(R.id.transition_radom).performClick();
        }
        // Deleting the project path leaves Ripple without its files.
        assertTrue(new File(TransitionSession.getInstance().getTransitions().get(0).getProjectPath()).delete());
        // Request code 255 carries a result naming a transition; with Ripple's files gone, the gap
        // falls back to none.
        panel.onActivityResult(255, Activity.RESULT_OK, new Intent().putExtra("checkTransDes", "向左"));
        assertEquals("无", second.getText().toString());
        panel.saveChanges();
        assertEquals(1, panel.getTransitions().size());
        assertTrue(panel.getTransitions().get(0) instanceof TransitionLeft);
    }

    @Test
    public void themePanelShowsTheDownloadedThemesAndAppliesOne() throws Exception {
        String dir = DirectoryUtils.unzip("stubs/server/theme/Sunny.zip", FileUtils.getThemeDir());
        // Records the unpacked theme; clearing ThemeCache next keeps an earlier cached list from
        // hiding it.
        IThemeSession.getInstance().saveTheme(3, "Sunny", dir);
        ThemeCache.getInstance().clear();

        final ThemeListFragment panel = new ThemeListFragment();
        host.getFragmentManager().beginTransaction().replace(host.panelContainer.getId(), panel).commit();
        idle(0);
        final LinearLayout themes = (LinearLayout) host.findViewById(R.id.ll_container_layout_id);
        // The list loads asynchronously, so waitUntil polls until the row shows the downloaded
        // theme after the fixed items.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(themes).equals("更多主题 [无主题] Sunny");
            }
        });

        int refreshes = host.refreshCount;
        // Child 2 is Sunny; applying it refreshes the preview exactly once.
        themes.getChildAt(2).performClick();
        assertEquals(2000, EditorSession.getInstance().getThemeHeadDuration());
        assertEquals(refreshes + 1, host.refreshCount);
        assertTrue(panel.getAudioObjects().get(0) instanceof AudioObject);
        // The title runs for the theme's 2000 ms head, so at 1000 ms it is the one shown.
        assertEquals(2000, panel.getTitleObjects().get(0).getTimelineEnd());
        assertEquals("Sunny day", panel.getTitleAt(1000).getText());
        // onProgress is called directly: at 1000 ms, inside the head, the preview rect is shown,
        // and at 2500 ms, past it, it is hidden.
        panel.onProgress(1000, host.getDuration());
        assertTrue(host.previewRect);
        panel.onProgress(2500, host.getDuration());
        assertTrue(!host.previewRect);
    }
}
