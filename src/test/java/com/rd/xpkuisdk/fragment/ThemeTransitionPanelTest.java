package com.rd.xpkuisdk.fragment;

import static com.rd.xpkuisdk.MoreMusicActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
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
import com.rd.xpkuisdk.TestMedia;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.manager.IThemeSession;
import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.model.TransitionInfo;
import com.rd.xpkuisdk.theme.manager.ThemeCache;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The transition and theme panels hosted as the editor hosts them, with one item of each downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTransitionPanelTest {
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
        XpkSdk.init(RuntimeEnvironment.getApplication());
        TestMedia.install(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Host.class).setup().get();
        for (String clip : new String[]{"Movies/video_bars.mp4", "DCIM/Camera/video_pattern.mp4", "DCIM/Camera/photo_pattern.jpg"}) {
            host.clips.add((ImageObject) EnhanceVideoEditor.createMediaObject(
                    new File(Environment.getExternalStorageDirectory(), clip).getPath()));
        }
        host.playbackView.addMedia(host.clips.get(0));
        host.pausePlayback();
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String titles(LinearLayout row) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            String title = ((TextView) row.getChildAt(i).findViewById(R.id.item_title)).getText().toString();
            titles.append(row.getChildAt(i).isSelected() ? "[" + title + "]" : title).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void transitionPanelShowsTheStylesAndTheClipsAndPreviewsAChosenTransition() throws Exception {
        String dir = DirectoryUtils.unzip("stubs/server/transition/Ripple.zip", FileUtils.getTransitionDir() + "Ripple/");
        TransitionInfo ripple = new TransitionInfo();
        ripple.setId(7);
        ripple.setTransitionName("Ripple");
        ripple.setIconPath(dir + "icon.png");
        ripple.setProjectPath(dir + "Ripple.kxfx");
        TransitionSession.getInstance().saveTransition(ripple);

        TransitionFragment panel = new TransitionFragment();
        host.getFragmentManager().beginTransaction().replace(host.panelContainer.getId(), panel).commit();
        idle(200);
        LinearLayout styles = (LinearLayout) panel.getView().findViewById(R.id.ll_container_layout_id);
        LinearLayout clips = (LinearLayout) panel.getView().findViewById(R.id.ll_container_layout_id2);
        assertEquals("更多 [无] 回忆 闪白 闪黑 向左 向右 向上 向下 风车 马赛克 表 Ripple", titles(styles));
        assertEquals("00:05 [无] 00:03 无 00:04", titles(clips));
        assertEquals("共3个片段", ((TextView) panel.getView().findViewById(R.id.mediaObj_count)).getText().toString());

        clips.getChildAt(3).performClick();
        styles.getChildAt(5).performClick();
        assertEquals(3, host.preview.size());
        assertEquals(host.clips.get(1).getDataSource(), host.preview.get(0).getDataSource());
        assertTrue(host.preview.get(2) instanceof TransitionLeft);
        assertEquals("00:05 无 00:03 [无] 00:04", titles(clips));

        styles.getChildAt(12).performClick();
        assertTrue(host.preview.get(2) instanceof TransitionApng);
        assertEquals(0, panel.getTransitions().size());
        panel.saveChanges();
        assertTrue(panel.getTransitions().get(0) instanceof TransitionApng);
    }

    @Test
    public void themePanelShowsTheDownloadedThemesAndAppliesOne() throws Exception {
        String dir = DirectoryUtils.unzip("stubs/server/theme/Sunny.zip", FileUtils.getThemeDir());
        IThemeSession.getInstance().saveTheme(3, "Sunny", dir);
        ThemeCache.getInstance().clear();

        final ThemeListFragment panel = new ThemeListFragment();
        host.getFragmentManager().beginTransaction().replace(host.panelContainer.getId(), panel).commit();
        idle(0);
        final LinearLayout themes = (LinearLayout) host.findViewById(R.id.ll_container_layout_id);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(themes).equals("更多主题 [无主题] Sunny");
            }
        });

        int refreshes = host.refreshCount;
        themes.getChildAt(2).performClick();
        assertEquals(2000, EditorSession.getInstance().getThemeHeadDuration());
        assertEquals(refreshes + 1, host.refreshCount);
        assertTrue(panel.getAudioObjects().get(0) instanceof AudioObject);
        assertEquals(2000, panel.getTitleObjects().get(0).getTimelineEnd());
        assertEquals("Sunny day", panel.getTitleAt(1000).getText());
        panel.onProgress(1000, host.getDuration());
        assertTrue(host.previewRect);
        panel.onProgress(2500, host.getDuration());
        assertTrue(!host.previewRect);
    }
}
