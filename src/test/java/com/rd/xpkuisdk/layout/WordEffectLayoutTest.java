package com.rd.xpkuisdk.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.EditorPanelTestBase;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.manager.SpecialStyleManager;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.WordRange;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.SpecialUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * How word effects become the engine's pictures: each frame picture of the style for its time slot
 * of the word, the style's parts (played once, looped, pinned to the end) in their order, at the
 * word's place on the video.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordEffectLayoutTest {
    private Application app;

    @Before
    public void setUp() {
        // Each test installs its own styles and words; releasing the session and clearing the
        // styles first keeps one test's state from reaching the next.
        app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        EditorSession.getInstance().release();
        SpecialStyleManager.getInstance().clearStyles();
    }

    /** A style package of the content server, unpacked as a download unpacks it. */
    public static WordGroup install(String type, String name) throws IOException {
        WordGroup style = new WordGroup();
        style.name = name;
        // The same name gives the same id on every install, and word() uses that id both as the
        // word's id and as its style id.
        style.id = name.hashCode();
        style.downloaded = true;
        style.localPath = DirectoryUtils.unzip("stubs/server/" + type + "/" + name + ".zip", FileUtils.getStyleDirectory());
        SpecialUtils.loadConfig(new File(style.localPath), style);
        return style;
    }

    private static WordInfo word(WordGroup style, int start, int end) {
        WordInfo word = new WordInfo();
        word.setId(style.id);
        word.setStyleId(style.id);
        word.setStart(start);
        word.setEnd(end);
        word.setLeftRatio(0.25);
        word.setTopRatio(0.5);
        word.setWidthRatio(0.3);
        word.setHeightRatio(0.3);
        return word;
    }

    private static ArrayList<WordRange> layout(ArrayList<WordInfo> words) throws Exception {
        final ArrayList<WordRange> ranges = new ArrayList<WordRange>();
        new WordEffectLayout(RuntimeEnvironment.getApplication(), words, 240, 160).layout(480, 320, new LayoutCallback() {
            @Override
            public void onComplete(ArrayList<WordRange> result) {
                ranges.addAll(result);
            }
        });
        // The result arrives through the callback, so this waits until the list holds one range
        // per word before returning.
        EditorPanelTestBase.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ranges.size() == words.size();
            }
        });
        return ranges;
    }

    private static ArrayList<Integer> starts(WordRange range) {
        ArrayList<Integer> starts = new ArrayList<Integer>();
        for (SubtitleEffectsObject picture : range.getSpecialObjects()) {
            // Every picture must last exactly 100 ms. The starts are sorted so the check does not
            // depend on the order the layout lists them.
            assertEquals(picture.getTimelineStart() + 100, picture.getTimelineEnd());
            starts.add(picture.getTimelineStart());
        }
        Collections.sort(starts);
        return starts;
    }

    @Test
    public void framesFillTheWordsTimeInTheStylesOrderAtItsPlace() throws Exception {
        WordGroup bubble = install("special", "bubble");
        WordGroup burst = install("special", "burst");
        SpecialStyleManager.getInstance().addStyle(bubble);
        SpecialStyleManager.getInstance().addStyle(burst);
        ArrayList<WordInfo> words = new ArrayList<WordInfo>();
        words.add(word(bubble, 1000, 1650));
        words.add(word(burst, 0, 1000));
        EditorSession.getInstance().setWordEffects(words);
        ArrayList<WordRange> ranges = layout(words);
        // The ranges' order is not relied on. Only the bubble word's range has a picture starting
        // at 1000; the burst word's run from 0 to 900.
        WordRange looped = ranges.get(0).getSpecialObjects().get(0).getTimelineStart() == 1000 ? ranges.get(0) : ranges.get(1);
        WordRange parts = looped == ranges.get(0) ? ranges.get(1) : ranges.get(0);

        // no parts: all four pictures loop by the style's 400 ms, cut at the word's end
        assertEquals("[1000, 1100, 1200, 1300, 1400, 1500, 1600]", starts(looped).toString());
        // three parts: the first once, the second looped, the third pinned to the word's end
        assertEquals("[0, 100, 200, 300, 400, 500, 600, 700, 800, 900]", starts(parts).toString());
        // The picture at 900 ms is the last before the burst word's 1000 ms end, so its file shows
        // which part ends the word.
        SubtitleEffectsObject last = null;
        for (SubtitleEffectsObject picture : parts.getSpecialObjects()) {
            if (picture.getTimelineStart() == 900) {
                last = picture;
            }
        }
        assertTrue(last.getDataSource().endsWith("j_5begin_0.png"));

        // on the 480x320 video at the word's fractions, a picture of the frame's shape
        SubtitleEffectsObject picture = looped.getSpecialObjects().get(0);
        // The corner is 0.25 x 480 = 120 by 0.5 x 320 = 160, and the size is 0.3 x 480 = 144 by
        // 0.3 x 320 = 96.
        assertEquals(new Rect(120, 160, 120 + 144, 160 + 96), picture.getOutputRect());
        Bitmap image = BitmapFactory.decodeFile(picture.getDataSource());
        // The file is square though the rect is 144x96, so the picture keeps the frame's shape
        // rather than the rect's. A non-zero pixel shows it was drawn.
        assertEquals(image.getWidth(), image.getHeight());
        assertTrue(image.getPixel(image.getWidth() / 2, image.getHeight() / 8) != 0);

        // unchanged words at the same size keep their pictures; a changed one gets new ones
        for (WordInfo word : words) {
            // This marks every word unchanged, so only the word whose end moves below counts as
            // edited.
            word.resetEditState();
        }
        words.get(1).setEnd(300);
        ArrayList<WordRange> again = layout(words);
        WordRange kept = again.get(0).getSpecialObjects().get(0).getTimelineStart() == 1000 ? again.get(0) : again.get(1);
        WordRange short3 = kept == again.get(0) ? again.get(1) : again.get(0);
        // This checks for the very same object, not an equal one, so the bubble word's pictures
        // must be reused rather than made again.
        assertSame(looped.getSpecialObjects().get(0), kept.getSpecialObjects().get(0));
        // too short for all three parts: the first, then as much of the third as fits
        assertEquals("[0, 100, 200]", starts(short3).toString());
        // Unlike starts(), this indexes the unsorted list, so it relies on the short word's
        // pictures being listed in time order.
        assertTrue(short3.getSpecialObjects().get(2).getDataSource().endsWith("j_4begin_0.png"));
    }

    @Test
    public void aStyleOfOneFrameShowsItForTheWordsTime() throws Exception {
        WordGroup bubble = install("special", "bubble");
        // Drops all but the first frame, leaving the style a single picture.
        while (bubble.frames.size() > 1) {
            bubble.frames.removeAt(1);
        }
        SpecialStyleManager.getInstance().addStyle(bubble);
        ArrayList<WordInfo> words = new ArrayList<WordInfo>();
        // With a 400 ms loop over 1000 ms, the one picture starts at 0, 400 and 800; 1200 lies
        // past the end.
        words.add(word(bubble, 0, 1000));
        EditorSession.getInstance().setWordEffects(words);
        // the one picture at the style's 400 ms loop, for the default 100 ms
        assertEquals("[0, 400, 800]", starts(layout(words).get(0)).toString());
    }
}
