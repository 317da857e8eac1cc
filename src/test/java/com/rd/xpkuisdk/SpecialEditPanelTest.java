/*
 * Robolectric tests that build the word-effect panel on a PanelHostActivity with a local content
 * server. They drive the panel through its buttons, through touch events and, in one test, through
 * its private player listener. The setup inflates the panel layout, gives it a 240x160 frame for
 * word views and registers its download receiver, and each test calls show() before acting. The
 * first test follows one word from its add, which downloads its style, through a drag, a save and
 * a layout at 480x320. The second checks which picture a word's view holds at given times, and the
 * third checks the save button after a download flag is cleared while the panel is closed.
 */
package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.EditorPanelTestBase.idle;
import static com.rd.xpkuisdk.EditorPanelTestBase.touch;
import static com.rd.xpkuisdk.EditorPanelTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.data.SpecialStyleData;
import com.rd.xpkuisdk.fragment.PanelHostActivity;
import com.rd.xpkuisdk.layout.LayoutCallback;
import com.rd.xpkuisdk.layout.WordEffectLayoutTest;
import com.rd.xpkuisdk.manager.SpecialStyleManager;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.WordRange;
import com.rd.xpkuisdk.model.WordSpan;
import com.rd.xpkuisdk.ui.WordRenderer;
import com.rd.xpkuisdk.utils.GuideState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The word-effect panel as the editor builds it (VideoEditActivity's SpecialEditManager): its style
 * list and a style's download from the content server, a word effect placed on the frame and in
 * time, saved, and laid out as the engine's pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialEditPanelTest {
    private PanelHostActivity host;
    private SpecialEditPanel panel;
    private View panelView;
    private FrameLayout words;

    @Before
    public void openEditor() throws Exception {
        host = PanelHostActivity.open(PanelHostActivity.class, "Movies/video_bars.mp4");
        EditorPanelTestBase.startContentServer();
        SpecialStyleData.getInstance().init(host.getApplication());
        GuideState.disableInsertHint();
        GuideState.disableDragHint();
        // The word views go into this 240x160 frame beside the playback view; its size is what the
        // centres and the saved ratios below are measured against.
        words = new FrameLayout(host);
        ((ViewGroup) host.playbackView.getParent()).addView(words, new FrameLayout.LayoutParams(240, 160));
        panelView = LayoutInflater.from(host).inflate(R.layout.edit_word_panel, host.panelContainer, false);
        host.panelContainer.addView(panelView);
        View right = LayoutInflater.from(host).inflate(R.layout.edit_word_right, host.panelContainer, false);
        // The callback ignores every event, so the tests check the panel only through its views,
        // its fields and EditorSession.
        panel = new SpecialEditPanel(panelView, host, words, new SpecialEditPanel.PanelCallback() {
            @Override
            public void onVisibilityChanged(boolean visible) {
            }

            @Override
            public void onRefresh() {
            }

            @Override
            public void onEditingChanged(boolean edit) {
            }

            @Override
            public void onAddVisibilityChanged(boolean b) {
            }
        }, right, false, new TextView(host));
        // Broadcasts with the "special_downLoaded" action reach the panel's own receiver only once
        // that receiver is registered on the host here.
        host.registerReceiver(panel.specialReceiver, new IntentFilter("special_downLoaded"));
        idle(0);
    }

    @Test
    public void wordEffectWithADownloadedStyleIsPlacedSavedAndLaidOut() throws Exception {
        panel.show();
        EditorPanelTestBase.styles(panelView, 3);
        final WordGroup banner = SpecialStyleManager.getInstance().getStyles().get(0);
        assertEquals("banner", banner.name);
        // The style is not yet downloaded, so the download checked after the add is one that the
        // add started.
        assertTrue(!banner.downloaded);

        // add: a word at the playhead with the first style, which is downloaded, unpacked and applied
        panelView.findViewById(R.id.add_subtitle).performClick();
        // The add finishes asynchronously; one child in the frame means the word's view has been
        // placed.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return words.getChildCount() == 1;
            }
        });
        assertTrue(banner.downloaded);
        assertTrue(new File(banner.localPath, "config.json").isFile());
        assertEquals(4, banner.frames.size());
        assertEquals(banner.name, SpecialStyleData.getInstance().getLocalStyles().get(0).name);
        assertTrue(SpecialStyleData.getInstance().getLocalStyles().get(0).downloaded);

        // on the frame: at the style's centre (0.5, 0.7 of the preview), moved by a finger
        WordRenderer view = (WordRenderer) words.getChildAt(0);
        // The style centre in ratios times the frame: 0.5 x 240 = 120 and 0.7 x 160 = 112.
        assertEquals(new Point(120, 112), view.getCenter());
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, -30, -40);
        touch(view, MotionEvent.ACTION_UP, -30, -40);
        idle(0);
        // A drag of (-30, -40) moves the centre from (120, 112) to (90, 72).
        assertEquals(new Point(90, 72), view.getCenter());

        // complete: the word plays from its start; the add button now confirms it where playback is
        panelView.findViewById(R.id.save_special).performClick();
        // About 1000 ms of playback between the save and the second add sets the word's end, hence
        // the 100 ms tolerance on 1000 below.
        idle(1000);
        panelView.findViewById(R.id.add_subtitle).performClick();
        idle(0);
        // Writes the panel's words to EditorSession, after which the panel is expected to be
        // hidden.
        panel.saveWordList();
        assertTrue(!panel.isShown());
        ArrayList<WordInfo> saved = EditorSession.getInstance().getWordEffects();
        assertEquals(1, saved.size());
        WordInfo word = saved.get(0);
        assertEquals(banner.id, word.getStyleId());
        assertEquals(0, word.getStart());
        assertEquals(1000, word.getEnd(), 100);
        // The centre is saved as ratios of the frame: 90 / 240 = 0.375 and 72 / 160 = 0.45.
        assertEquals(90 / 240f, word.getCenter()[0], 0.01);
        assertEquals(72 / 160f, word.getCenter()[1], 0.01);

        // laid out for a 480x320 video: the first part's pictures once, then the second part's in a loop
        final ArrayList<WordRange> ranges = new ArrayList<WordRange>();
        panel.loadSpecials(480, 320, new LayoutCallback() {
            @Override
            public void onComplete(ArrayList<WordRange> result) {
                ranges.addAll(result);
            }
        });
        // The layout result arrives through the callback; the wait ends once the one word's range
        // is in.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ranges.size() == 1;
            }
        });
        ArrayList<SubtitleEffectsObject> pictures = ranges.get(0).getSpecialObjects();
        int end = (int) word.getEnd();
        // There is one picture per started 100 ms of the word: an end of 1000 gives 999 / 100 + 1
        // = 10, and an end of 950 also gives 10.
        assertEquals((end - 1) / 100 + 1, pictures.size());
        for (SubtitleEffectsObject picture : pictures) {
            assertTrue(new File(picture.getDataSource()).isFile());
            // Each picture covers exactly 100 ms of the timeline, and its rectangle is the word's
            // ratios times the 480 px width, truncated to whole pixels.
            assertEquals(picture.getTimelineStart() + 100, picture.getTimelineEnd());
            assertEquals((int) (word.getLeftRatio() * 480), picture.getOutputRect().left);
            assertEquals((int) (word.getWidthRatio() * 480), picture.getOutputRect().width());
        }
        assertNotNull(pictures.get(0));
    }

    /** A word of the style at start to end, with its own id. */
    private static WordInfo word(int id, WordGroup style, int start, int end) {
        // The style takes the word's id, so setStyleId(id) below points at the style just
        // registered with SpecialStyleManager.
        style.id = id;
        SpecialStyleManager.getInstance().addStyle(style);
        WordInfo word = new WordInfo();
        word.setId(id);
        word.setStyleId(id);
        word.setStart(start);
        word.setEnd(end);
        return word;
    }

    /** The style's picture that the word's view shows at the time. */
    private String frameAt(int time, WordInfo word) {
        ((AudioEditHost.PlayerListener) ReflectionHelpers.getField(panel, "playerListener")).onProgress(time, 0);
        // After the private player listener is told the playhead time, the view is found by the
        // word's id. Its private frame bitmap is then matched by identity against the pictures
        // map, and the file name of the matching key is returned, or null if no entry holds that
        // bitmap.
        View view = words.findViewById(word.getId());
        Map<String, Bitmap> pictures = ReflectionHelpers.getField(view, "pictures");
        for (Map.Entry<String, Bitmap> picture : pictures.entrySet()) {
            if (picture.getValue() == ReflectionHelpers.getField(view, "frame")) {
                return new File(picture.getKey()).getName();
            }
        }
        return null;
    }

    @Test
    public void aWordShowsItsStylesPictureForTheTimeInTheStylesParts() throws Exception {
        WordGroup banner = WordEffectLayoutTest.install("special", "banner");
        banner.segments.set(0, new WordSpan(0, 100)); // 100 ms once, then 300 looped
        banner.segments.set(1, new WordSpan(100, 400));
        WordGroup bubble = WordEffectLayoutTest.install("special", "bubble");
        // Bubble is cut down to its first picture, so at any time its word can only show 1.png.
        while (bubble.frames.size() > 1) {
            bubble.frames.removeAt(1);
        }
        ArrayList<WordInfo> list = new ArrayList<WordInfo>();
        list.add(word(1, banner, 0, 1000));
        list.add(word(2, WordEffectLayoutTest.install("special", "burst"), 1000, 3000)); // three parts of 200 ms
        list.add(word(3, bubble, 0, 3000));
        EditorSession.getInstance().setWordEffects(list);
        panel.show();

        assertEquals("2.png", frameAt(150, list.get(0))); // 50 ms into the loop: its first picture
        // 2900 is 1900 ms into the 2000 ms burst word, which puts it inside the word's final 200
        // ms part.
        assertEquals("6.png", frameAt(2900, list.get(1))); // 100 ms into the last part, which ends the word
        assertEquals("1.png", frameAt(2900, list.get(2)));
    }

    @Test
    public void aDownloadEndedWhileThePanelWasClosedNoLongerHoldsTheSave() throws Exception {
        panel.show();
        // The panel is marked as downloading while shown and is then closed; the flag is cleared
        // only after exit.
        panel.setDownloading(true);
        panel.exit();
        panel.setDownloading(false);
        panel.show();
        panelView.findViewById(R.id.save_special).performClick();
        // Had the cleared flag still held the save, the click would have answered with the
        // downloading toast.
        assertNotEquals(host.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
    }
}
