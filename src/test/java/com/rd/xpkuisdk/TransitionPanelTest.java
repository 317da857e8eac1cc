/*
 * Exercises the editor's transition tab under Robolectric. The first test gives every gap a style,
 * then picks a fixed style for one gap and a library transition for the other, and checks the
 * exported render list. The second test checks that the tab is refused when only one clip is
 * chosen. rippleDownloadedEarlier puts an unpacked Ripple package into the transition session
 * before the editor opens, so that when the library page reports id 7 the editor can resolve it.
 * The library round trip goes through MoreTransitionActivity, the JavaScript interface of its web
 * page, and a parcelled result Intent received by the editor.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rd.xpkuisdk.fragment.MusicEditFragment;
import com.rd.xpkuisdk.fragment.TransitionFragment;
import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.model.TransitionInfo;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.web.IJSWebTransition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The transition panel in the editor. */
@RunWith(RobolectricTestRunner.class)
public class TransitionPanelTest extends EditorPanelTestBase {

    /** Ripple (id 7), downloaded earlier from the transition library. */
    public static void rippleDownloadedEarlier() throws Exception {
        // The returned directory is joined directly with file names, so the icon and project paths
        // point inside the unpacked package.
        String dir = DirectoryUtils.unzip("stubs/server/transition/Ripple.zip", FileUtils.getTransitionDir() + "Ripple/");
        TransitionInfo ripple = new TransitionInfo();
        ripple.setId(7);
        ripple.setTransitionName("Ripple");
        ripple.setIconPath(dir + "icon.png");
        ripple.setProjectPath(dir + "Ripple.kxfx");
        TransitionSession.getInstance().saveTransition(ripple);
    }

    @Test
    public void transitionsChosenForAllForOneAndFromTheLibraryAreExported() throws Exception {
        // Must run before openEditor, so the session already holds Ripple when the editor and its
        // library screen start.
        rippleDownloadedEarlier();
        openEditor();
        TransitionFragment panel = (TransitionFragment) tab(editor, R.id.rb_transition);
        LinearLayout styles = (LinearLayout) panel.getView().findViewById(R.id.ll_container_layout_id);
        LinearLayout clips = (LinearLayout) panel.getView().findViewById(R.id.ll_container_layout_id2);

        panel.getView().findViewById(R.id.transition_radom).performClick(); // every gap
        for (int gap : new int[]{1, 3}) {
            // After the every-gap click, both gaps must show a real style name instead of 无.
            assertNotEquals("无", ((TextView) clips.getChildAt(gap).findViewById(R.id.item_title)).getText().toString());
        }
        // Selecting a gap in the clip row first makes the next style click apply to that gap
        // alone.
        clips.getChildAt(1).performClick();
        styles.getChildAt(5).performClick(); // the first gap: 向左
        clips.getChildAt(3).performClick();
        styles.getChildAt(0).performClick(); // the second: from the library
        // Style 0 starts the library screen for a result instead of setting a style; Robolectric
        // only records the start, so the screen is built by hand from the recorded Intent.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity library = Robolectric.buildActivity(MoreTransitionActivity.class, started.intent).setup().get();
        View online = MoreTransitionActivityTest.page(library, R.id.transitionpager, 0).findViewById(R.id.mwetransition_view);
        // The WebView is the online page's first child; its interface registered as xpk is called
        // as the page script would call it, with the id as a string.
        IJSWebTransition page = (IJSWebTransition) shadowOf((android.webkit.WebView) ((android.view.ViewGroup) online).getChildAt(0)).getJavascriptInterface("xpk");
        page.useTheTranstion("7", "Ripple");
        // Runs the pending main-looper work so the library screen sets its result before the
        // result is read.
        idle(0);
        // The result is parcelled as the system would hand it between screens, then delivered to
        // the editor.
        shadowOf(editor).receiveResult(started.intent, shadowOf(library).getResultCode(),
                VideoEditActivityTest.parcelled(shadowOf(library).getResultIntent()));
        idle(200);
        // right starts the export; the idle gives it 800 ms of looper time before the render list
        // is read.
        editor.findViewById(R.id.right).performClick();
        idle(800);

        String list = export();
        String left = line(list, "TransitionLeft(");
        // The left transition must name the first clip as first(...) and list video_pattern before
        // video_bars, so it sits between those two clips in that order.
        assertTrue(list, left.contains("first(VideoObject(") && left.indexOf("video_pattern.mp4") < left.indexOf("video_bars.mp4"));
        assertTrue(list, line(list, "Ripple.kxfx").startsWith("TransitionApng("));
        assertTrue(list, line(list, "Ripple.kxfx").contains("first(VideoObject(") && line(list, "Ripple.kxfx").contains("video_bars.mp4"));
        // Splitting on a newline followed by Transition yields one piece more than the transition
        // lines, so this asserts that exactly two transitions are exported, one per gap.
        assertEquals(list, 2, list.split("\nTransition").length - 1);
    }

    @Test
    public void oneClipHasNoTransitionToChoose() throws Exception {
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        // Only one video is picked, leaving no gap between clips.
        SelectMediaActivityTest.click(SelectMediaActivityTest.grid(picker, "videos", 3), 1);
        picker.findViewById(R.id.select_media_confirm).performClick();
        editor = VideoEditActivityTest.open(shadowOf(picker).getNextStartedActivity());
        Fragment panel = tab(editor, R.id.rb_transition);
        // Switching tabs is refused with a toast, and the music panel is shown with its button
        // checked instead.
        assertEquals("转场至少需要两个图片或视频！", ShadowToast.getTextOfLatestToast());
        assertTrue(panel instanceof MusicEditFragment);
        assertTrue(((RadioButton) editor.findViewById(R.id.rb_music)).isChecked());
    }
}
