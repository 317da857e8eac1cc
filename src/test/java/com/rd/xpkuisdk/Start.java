/*
 * Walks a host app through the SDK's screens in one Robolectric test and records each of them. It
 * initialises XpkSdk, points it at a local content server, grants media and audio permissions and
 * installs the sample media. It then drives the media picker, the text page, the editor with its
 * part edit jobs, the editor's tabs, a rotation and the export. Each screen() call waits where
 * needed, draws the window, plus any popup or dialog over it, into a bitmap, writes
 * target/start/<name>.png and prints the visible texts. open(), save() and addWord() supply the
 * waits between steps.
 */
package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.EditorPanelTestBase.idle;
import static com.rd.xpkuisdk.EditorPanelTestBase.tab;
import static com.rd.xpkuisdk.EditorPanelTestBase.touch;
import static com.rd.xpkuisdk.EditorPanelTestBase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rd.server.ContentServer;
import com.rd.xpkuisdk.ui.VideoThumbNailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start (mvn -B test -Dtest=Start): a host app with the sample media on its device opens the
 * media picker and walks its screens; each is written to target/start/<screen>.png and its texts
 * are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    /**
     * Relative to the working directory; it is created at the start of the test, before any screen
     * is written into it.
     */
    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        // the host app's part
        Application app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        // the maker's content server is a local one: the setting points the SDK at this machine
        XpkSdk.getXpksdkService().getUIConfig().contentServerUrl = ContentServer.start();
        // Granted up front because the picker reads device media and the dubbing step records
        // audio.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO);
        TestMedia.install(app);
        out.mkdirs();

        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        GridView videos = SelectMediaActivityTest.grid(picker, "videos", 3);
        screen("1-videos", picker.getWindow().getDecorView(), null, videos);

        picker.findViewById(R.id.select_media_tab_photo).performClick();
        GridView photos = SelectMediaActivityTest.grid(picker, "photos", 3);
        screen("2-photos", picker.getWindow().getDecorView(), null, photos);

        PopupWindow popup = SelectMediaActivityTest.buckets(picker, "photos", R.id.llPhotoBucket);
        screen("3-folders", picker.getWindow().getDecorView(), popup.getContentView().getRootView(), null);
        // Dismissed before a bucket is picked through the same button below.
        popup.dismiss();

        SelectMediaActivityTest.pickBucket(picker, "photos", R.id.llPhotoBucket, "Pictures");
        screen("4-folder-pictures", picker.getWindow().getDecorView(), null,
                SelectMediaActivityTest.grid(picker, "photos", 2));

        SelectMediaActivityTest.pickBucket(picker, "photos", R.id.llPhotoBucket, app.getString(R.string.bucket_all_photos));
        photos = SelectMediaActivityTest.grid(picker, "photos", 4);
        // The fourth and then the second photo are selected before the selection screen is drawn.
        SelectMediaActivityTest.click(photos, 3);
        SelectMediaActivityTest.click(photos, 1);
        screen("5-selection", picker.getWindow().getDecorView(), null, photos);

        SelectMediaActivityTest.click(photos, 0);
        // The text screen is built from the intent the picker started for a result, so it receives
        // the same extras.
        ExtPhotoActivity text = Robolectric.buildActivity(ExtPhotoActivity.class,
                shadowOf(picker).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) text.findViewById(R.id.etExtText)).setText("Hello 你好");
        screen("6-text", text.getWindow().getDecorView(), null, null);

        // a new choice: two videos and a photo, confirmed, open the editor and its part edit
        ActivityController<VideoEditActivity> turning = Robolectric.buildActivity(VideoEditActivity.class,
                VideoEditActivityTest.pickTwoVideosAndAPhoto(Robolectric.buildActivity(SelectMediaActivity.class).setup().get())).setup();
        idle(300);
        // turning is kept so that the configuration can be changed later; get() returns its
        // current editor instance.
        VideoEditActivity editor = turning.get();
        screen("7-editor", editor);
        EditPreviewActivity partEdit = VideoEditActivityTest.openPartEdit(editor);
        screen("8-part-edit", partEdit);

        // part edit's jobs on the first clip (a video), the photo, a gap, the sort cell
        partEdit.findViewById(R.id.preview_spilt).performClick();
        // The split runs asynchronously; the screen is drawn only once the strip has segments.
        final VideoThumbNailView strip = (VideoThumbNailView) partEdit.findViewById(R.id.split_videoview);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !strip.getSegments().isEmpty();
            }
        });
        screen("9-split", partEdit);
        // Cancelling leaves the split before the next job is opened.
        partEdit.findViewById(R.id.public_menu_cancel).performClick();
        idle(300);
        InterceptMediaActivity trim = open(partEdit, R.id.preview_intercept, InterceptMediaActivity.class);
        InterceptMediaActivityTest.bar(trim);
        screen("10-trim", trim);
        EditPreviewActivityTest.answer(partEdit, trim, R.id.ebtnSure);
        Activity turn = open(partEdit, R.id.preview_edit, CropRotateMirrorActivity.class);
        turn.findViewById(R.id.btnRotate).performClick();
        turn.findViewById(R.id.btnMirror).performClick();
        screen("11-crop-rotate-mirror", turn);
        EditPreviewActivityTest.answer(partEdit, turn, R.id.ebtnSure);
        Activity speed = open(partEdit, R.id.preview_speed, SpeedPreviewActivity.class);
        speed.findViewById(R.id.speed_double).performClick();
        screen("12-speed", speed);
        EditPreviewActivityTest.answer(partEdit, speed, R.id.ebtnSure);
        EditPreviewActivityTest.tap(partEdit, 4); // the photo
        Activity duration = open(partEdit, R.id.preview_duration, ImageDurationActivity.class);
        screen("13-image-duration", duration);
        EditPreviewActivityTest.answer(partEdit, duration, R.id.ebtnSure);
        EditPreviewActivityTest.tap(partEdit, 6); // the sort cell
        // Option 0: the tap above has already started the sort screen, so open only waits for it.
        Activity sort = open(partEdit, 0, SortMediaActivity.class);
        screen("14-sort", sort);
        EditPreviewActivityTest.answer(partEdit, sort, R.id.ebtnSure);
        EditPreviewActivityTest.tap(partEdit, 1); // the first gap
        Activity transition = open(partEdit, R.id.preview_transition, TransitionActivity.class);
        ((LinearLayout) transition.findViewById(R.id.ll_transition_styles)).getChildAt(2).performClick();
        screen("15-transition", transition);
        EditPreviewActivityTest.answer(partEdit, transition, R.id.ebtnSure);
        partEdit.findViewById(R.id.ivProportion).performClick();
        // The ratio dialog is drawn as an overlay on the part edit window.
        Dialog proportion = ShadowDialog.getLatestDialog();
        screen("16-aspect-ratio", partEdit.getWindow().getDecorView(), proportion.getWindow().getDecorView(), null);
        proportion.findViewById(R.id.proportion_square).performClick();
        idle(300);
        screen("17-part-edit-done", partEdit);
        VideoEditActivityTest.confirm(editor, partEdit);

        // the editor's tabs: the music library, a song of the device chosen; the library again, its other pages
        tab(editor, R.id.rb_music).getView().findViewById(R.id.ivMusicLibrary).performClick();
        Activity library = open(editor, 0, MoreMusicActivity.class);
        ListView songs = MoreMusicActivityTest.list(library, 0);
        waitUntil(MoreMusicActivityTest.listShows(songs, "-;song_c;song_g;"));
        screen("18-music-library-local", library);
        // Position 2 is song_g in the list checked above ("-", song_c, song_g), which is the name
        // the editor then waits for.
        songs.performItemClick(songs.getChildAt(2), 2, 2);
        idle(0);
        // answer is given the item's add view here instead of an id.
        EditPreviewActivityTest.answer(editor, library, songs.getChildAt(2).findViewById(R.id.item_add));
        final TextView song = (TextView) editor.findViewById(R.id.tvMusicName);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return song.getText().toString().equals("song_g");
            }
        });
        screen("19-music", editor);
        editor.findViewById(R.id.ivMusicLibrary).performClick();
        library = open(editor, 0, MoreMusicActivity.class);
        library.findViewById(R.id.tab_history).performClick();
        idle(500);
        waitUntil(MoreMusicActivityTest.listShows(MoreMusicActivityTest.list(library, 1), "-;song_g;"));
        screen("20-music-library-history", library);
        library.findViewById(R.id.tab_web).performClick();
        idle(500);
        screen("21-music-library-online", library);
        EditPreviewActivityTest.answer(editor, library, R.id.left);

        View record = tab(editor, R.id.rb_audio).getView().findViewById(R.id.iv_audio_record);
        // The press is held down across idle(1500) before its release, which records the dubbing.
        touch(record, MotionEvent.ACTION_DOWN, 5, 5);
        idle(1500);
        touch(record, MotionEvent.ACTION_UP, 5, 5);
        idle(200);
        screen("22-dubbing", editor);
        // null means the step returns right after the OK, without waiting for effect pictures.
        save(editor, null);

        tab(editor, R.id.rb_word);
        View subtitles = editor.findViewById(R.id.edit_video_sub_layout);
        EditorPanelTestBase.styles(subtitles, 2);
        addWord(editor, subtitles);
        ((EditText) subtitles.findViewById(R.id.subtitle_text)).setText("Hello 你好");
        subtitles.findViewById(R.id.save_special).performClick();
        idle(100);
        screen("23-subtitles", editor);
        save(editor, true);

        ((GridView) tab(editor, R.id.rb_filter).getView().findViewById(R.id.gvFliter)).getChildAt(1)
                .findViewById(R.id.ivFliter).performClick();
        screen("24-filter", editor);
        save(editor, null);

        tab(editor, R.id.rb_special);
        View effects = editor.findViewById(R.id.edit_video_special_layout);
        EditorPanelTestBase.styles(effects, 3);
        addWord(editor, effects);
        screen("25-word-effects", editor);
        effects.findViewById(R.id.save_special).performClick(); // plays from its start until "sure"
        idle(1000);
        save(editor, false);

        tab(editor, R.id.rb_doodle).getView().findViewById(R.id.tv_dooele_add_doodle_text_view).performClick();
        idle(100);
        View drawing = editor.findViewById(R.id.pv_video_edit_drawing_view);
        // One stroke from (40, 60) through (160, 120) to (280, 60), in the drawing view's
        // coordinates.
        touch(drawing, MotionEvent.ACTION_DOWN, 40, 60);
        touch(drawing, MotionEvent.ACTION_MOVE, 160, 120);
        touch(drawing, MotionEvent.ACTION_UP, 280, 60);
        screen("26-doodle", editor);
        save(editor, null);
        editor.onBackPressed();
        idle(800);

        View transitions = tab(editor, R.id.rb_transition).getView();
        transitions.findViewById(R.id.transition_radom).performClick();
        screen("27-transitions", editor);
        ((LinearLayout) transitions.findViewById(R.id.ll_container_layout_id2)).getChildAt(1).performClick();
        ((LinearLayout) transitions.findViewById(R.id.ll_container_layout_id)).getChildAt(0).performClick();
        // Option 0, because the click on the transition list above has already started this
        // screen.
        Activity more = open(editor, 0, MoreTransitionActivity.class);
        screen("28-transition-library", more);
        EditPreviewActivityTest.answer(editor, more, R.id.left);
        save(editor, null);

        // the phone turned: the editor in landscape, then upright again for the export
        RuntimeEnvironment.setQualifiers("+land");
        turning.configurationChange();
        idle(300);
        screen("29-editor-landscape", turning.get());
        RuntimeEnvironment.setQualifiers("+port");
        turning.configurationChange();
        idle(300);
        editor = turning.get();

        final List<String> results = new ArrayList<String>();
        // Collects each path the SDK broadcasts with ACTION_RESULT; the export's result is read
        // from the first one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra(Navigator.EXTRA_PATH));
            }
        }, new IntentFilter(Navigator.ACTION_RESULT));
        editor.findViewById(R.id.right).performClick();
        idle(200);
        // The export dialog is drawn over the editor window.
        screen("30-export", editor.getWindow().getDecorView(), ShadowDialog.getLatestDialog().getWindow().getDecorView(), null);
        idle(1500);
        screen("31-exported", editor);
        // Fails with an index error if no result arrived; otherwise it prints the first line of
        // the file at the first path, read as UTF-8.
        System.out.println("[start] the host received " + results + ": "
                + new String(Files.readAllBytes(new File(results.get(0)).toPath()), "UTF-8").split("\n")[0]);
    }

    private void screen(String name, Activity activity) throws Exception {
        screen(name, activity.getWindow().getDecorView(), null, null);
    }

    /** A word added at the playhead in the subtitle or word-effect panel, once its style is downloaded. */
    private static void addWord(VideoEditActivity editor, View panel) throws Exception {
        // The add first downloads the style; waitForWord then waits on the editor's word layer.
        panel.findViewById(R.id.add_subtitle).performClick();
        EditorPanelTestBase.waitForWord(editor.findViewById(R.id.linear_words), panel);
    }

    /** The panel's OK; for subtitles (true) or word effects (false), once their pictures are made and the preview plays. */
    private static void save(final VideoEditActivity editor, final Boolean subtitles) throws Exception {
        // Clicks the editor's OK. Unless subtitles is null, it then waits until the preview plays
        // and the session holds at least one subtitle effect (true) or word range (false).
        editor.findViewById(R.id.right).performClick();
        idle(800);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                EditorSession session = EditorSession.getInstance();
                // The null test comes first and || binds looser than &&, so a null subtitles is
                // never unboxed.
                return subtitles == null || editor.isPlaying()
                        && (subtitles ? session.getSubtitleEffects() : session.getWordRanges()).size() > 0;
            }
        });
    }

    /** The option clicked (0: none); the screen it started, once its thumbnails (made on other threads) show. */
    private static <T extends Activity> T open(Activity from, int option, Class<T> type) throws InterruptedException {
        // 0 means the caller has already started the screen, so only the wait is left.
        if (option != 0) {
            from.findViewById(option).performClick();
            idle(100);
        }
        T screen = EditPreviewActivityTest.screen(from, type);
        // Fifteen rounds of a 20 ms sleep and a looper idle give other threads about 300 ms of
        // wall time while main-thread posts keep running.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            idle(20);
        }
        return screen;
    }

    /** Waits for the grid's thumbnails, draws the window (and the popup or dialog window over it) and prints its texts. */
    private void screen(String name, View root, View overlay, final GridView grid) throws Exception {
        // A grid is drawn only once every visible cell has its thumbnail.
        if (grid != null) {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return thumbnailsShown(grid);
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The root must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.jumpDrawablesToCurrentState(); // the widgets' state animations run on no render thread here
        root.draw(canvas);
        List<String> texts = new ArrayList<String>();
        texts(root, texts);
        if (overlay != null) {
            int[] at = new int[2];
            overlay.getLocationOnScreen(at);
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay.getLayoutParams();
            // Only a window with CENTER gravity is recentred on the root and dimmed; a dimAmount
            // of 0.6 gives alpha (int) (255 x 0.6) = 153. Other overlays keep their on-screen
            // location.
            if (window.gravity == Gravity.CENTER) { // a dialog, over the dimmed screen
                at[0] = (root.getWidth() - overlay.getWidth()) / 2;
                at[1] = (root.getHeight() - overlay.getHeight()) / 2;
                canvas.drawColor(Color.argb((int) (255 * window.dimAmount), 0, 0, 0));
            }
            // The overlay is drawn after the root, on the same bitmap, shifted by the offset
            // worked out above.
            canvas.translate(at[0], at[1]);
            overlay.draw(canvas);
            texts(overlay, texts);
        }
        // Overwrites any earlier PNG of the same name.
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("[start] " + name + ".png: " + texts);
    }

    /**
     * Returns true for an empty grid, and false while any child's thumbnail ImageView has no
     * drawable yet.
     */
    private static boolean thumbnailsShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.ivPhotoListThumbnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks depth-first in child order, and a view that isn't visible drops its whole subtree. A
     * WebView adds its last loaded URL, and any TextView, which includes buttons and edit fields,
     * adds its text when that text is not empty.
     */
    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            texts.add(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
