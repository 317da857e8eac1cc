package com.rd.xpkuisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.server.ContentServer;
import com.rd.xpkuisdk.adapter.SpecialStyleAdapter;
import com.rd.xpkuisdk.download.DownloadCache;
import com.rd.xpkuisdk.fragment.VideoFilterFragment;
import com.rd.xpkuisdk.manager.SpecialStyleManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The editor as the picker opens it, for its tests and its panels': a tab's panel, the export's render list; the tests' shared steps. */
public abstract class EditorPanelTestBase {
    /**
     * Set up fresh for every test; the SDK must be initialised with it before any
     * getXpksdkService() call below.
     */
    protected Application app;
    protected VideoEditActivity editor;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.RECORD_AUDIO);
        TestMedia.install(app);
        // EditorSession is a singleton, so it is released here to keep one test's clips, music,
        // subtitles and word effects out of the next.
        EditorSession.getInstance().release();
        // export() reads its result from this folder, so every export of these tests must land in
        // it.
        XpkSdk.getXpksdkService().getExportConfig().savePath = new File(app.getFilesDir(), "videos").getPath();
    }

    @After
    public void resetSettings() {
        // The SDK's config objects are shared by every test in the run, so each value set during a
        // test is put back here.
        XpkSdk.getXpksdkService().getExportConfig().savePath = null;
        XpkSdk.getXpksdkService().getUIConfig().editMode = 0;
        VideoEditActivity.lastFilterIndex = 0; // statics outlive a test
        VideoFilterFragment.effectMode = 0;
    }

    /**
     * Advances the main looper's clock by ms and runs everything posted to it that falls due in
     * that time.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main thread run until the condition holds (background work included), 10 s at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms of looper time make the 10 s limit. The real 20 ms sleep gives
        // worker threads wall-clock time, so a run can also take about 10 s of real time. The
        // condition is checked only after idling, so even one that already holds costs one round.
        for (int i = 0; i < 500; i++) {
            idle(20);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state. The event is recycled after
        // dispatch because obtain() draws it from the shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The items' titles of a row of styles or clips, in order; the selected one in brackets. */
    public static String titles(LinearLayout row) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each child of the row must hold a TextView item_title; if one does not, this throws.
            String title = ((TextView) row.getChildAt(i).findViewById(R.id.item_title)).getText().toString();
            titles.append(row.getChildAt(i).isSelected() ? "[" + title + "]" : title).append(' ');
        }
        // trim() drops only the trailing space, so three items with the second selected read "a
        // [b] c".
        return titles.toString().trim();
    }

    /** The editor with the two videos and the photo that the picker hands it. */
    protected VideoEditActivity openEditor() throws InterruptedException {
        editor = VideoEditActivityTest.open(VideoEditActivityTest.pickTwoVideosAndAPhoto(
                Robolectric.buildActivity(SelectMediaActivity.class).setup().get()));
        return editor;
    }

    /** A tab of the editor clicked; the panel it shows below the preview (null for the managers' panels). */
    public static Fragment tab(VideoEditActivity editor, int id) {
        editor.findViewById(id).performClick();
        // The 800 ms let the click's fragment transaction run before the container is looked up.
        idle(800);
        // This is null when the tab puts no fragment in the container.
        return editor.getFragmentManager().findFragmentById(R.id.fl_fragment_container);
    }

    /** The subtitle and word-effect panels fetch their styles from the content server: started afresh. */
    protected static void startContentServer() throws Exception {
        // ContentServer.start() returns the base URL that the panels fetch from.
        XpkSdk.getXpksdkService().getUIConfig().contentServerUrl = ContentServer.start();
        // Both caches are cleared so that styles are fetched again from this server and not reused
        // from an earlier test.
        DownloadCache.clear();
        SpecialStyleManager.getInstance().clearStyles();
    }

    /** The style grid of a subtitle or word-effect panel, once it lists count styles. */
    protected static GridView styles(View panel, final int count) throws Exception {
        final GridView grid = (GridView) panel.findViewById(R.id.special_style_gridview);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the styles have loaded, so both checks are needed.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
        return grid;
    }

    /** A word added on those panels: shown, and its (first) style downloaded, which lets the edit be completed. */
    protected static void waitForWord(final View words, View panel) throws Exception {
        final GridView grid = (GridView) panel.findViewById(R.id.special_style_gridview);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This requires exactly one word, a first grid item whose progress bar is no
                // longer visible, and a first style flagged as downloaded. The grid must already
                // have a child at position 0.
                return words.isShown() && ((ViewGroup) words).getChildCount() == 1
                        && grid.getChildAt(0).findViewById(R.id.ttf_pbar).getVisibility() != View.VISIBLE
                        && ((SpecialStyleAdapter) grid.getAdapter()).getStyleAt(0).downloaded;
            }
        });
    }

    /** After OK on those panels, while "加载中..." shows: their pictures made, the preview playing again. */
    protected void waitForPictures(final boolean subtitles) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                EditorSession session = EditorSession.getInstance();
                // The session list must be non-empty and the preview playing again.
                return (subtitles ? session.getSubtitleEffects() : session.getWordRanges()).size() > 0 && editor.isPlaying();
            }
        });
    }

    /** The filter the preview shows. */
    protected int previewEffect() {
        // Reads the private field "effect" by reflection. A rename of that field breaks this only
        // at run time.
        return (Integer) ReflectionHelpers.getField(editor.getEditor(), "effect");
    }

    /** The render list's line that holds the part ("" if none). */
    public static String line(String list, String part) {
        // The first line that contains part wins. An empty result lets callers assert that no line
        // contains it.
        for (String line : list.split("\n")) {
            if (line.contains(part)) {
                return line;
            }
        }
        return "";
    }

    /** The export started from the title bar; the engine stand-in's render list of it. */
    protected String export() throws Exception {
        File folder = new File(app.getFilesDir(), "videos");
        View release = editor.findViewById(R.id.right); // landscape: tvRelease
        (release != null ? release : editor.findViewById(R.id.tvRelease)).performClick();
        // The 1500 ms give the export time to write its file.
        idle(1500);
        // listFiles() gives no order, so the folder must hold only this export's file; setUp
        // points the save path here.
        return new String(Files.readAllBytes(folder.listFiles()[0].toPath()), "UTF-8");
    }
}
