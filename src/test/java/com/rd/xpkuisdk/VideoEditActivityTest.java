/*
 * Runs the video editor end to end under Robolectric, opened with media picked in
 * SelectMediaActivity. The tests play, pause and seek the preview, toggle fullscreen, change the
 * aspect ratio and delete a clip through part edit, and export with and without a duration limit.
 * They also cancel an export and confirm leaving the editor. The static helpers are shared with
 * other test classes: they pick media, open the editor or part edit and advance the main looper
 * past the first prepare, parcel Intents as the system does between screens, and hand part edit's
 * result back to the editor. exportVideoDuration is global SDK state, so tearDown sets it back
 * after every test.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.model.WordRange;
import com.rd.xpkuisdk.ui.DraggableAddGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** The editor as the picker opens it: preview, fullscreen, aspect ratio, export, back, part edit. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest extends EditorPanelTestBase {

    @After
    public void tearDown() {
        // Without this reset, a limit set by one test would cut the clips of the next; 0 is the
        // value under which the full 12000 ms is exported.
        XpkSdk.getXpksdkService().getExportConfig().exportVideoDuration = 0;
    }

    /** In the picker: the two videos and the newest camera photo chosen, confirmed; the Intent it starts. */
    public static Intent pickTwoVideosAndAPhoto(SelectMediaActivity picker) throws InterruptedException {
        GridView videos = SelectMediaActivityTest.grid(picker, "videos", 3);
        SelectMediaActivityTest.click(videos, 1);
        SelectMediaActivityTest.click(videos, 2);
        picker.findViewById(R.id.select_media_tab_photo).performClick();
        SelectMediaActivityTest.click(SelectMediaActivityTest.grid(picker, "photos", 3), 1);
        picker.findViewById(R.id.select_media_confirm).performClick();
        // getNextStartedActivity removes the recorded start from the queue, so a second call would
        // not return the same Intent.
        return shadowOf(picker).getNextStartedActivity();
    }

    /** The editor started with the Intent, once its first preview is prepared (posted 100 ms after start). */
    public static VideoEditActivity open(Intent intent) {
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        // Robolectric's paused looper runs nothing until its clock is advanced; 300 ms covers the
        // prepare posted at 100 ms, so callers get a playing preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return editor;
    }

    /** The Intent as the system hands it from one screen to another: parcelled, its media copies. */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written; the parcel is
        // recycled only after the copy has been read.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Part edit as the editor's tab opens it. */
    public static EditPreviewActivity openPartEdit(VideoEditActivity editor) {
        editor.findViewById(R.id.rb_partedit).performClick();
        // peek leaves the request in the queue, so confirm can later take it with
        // getNextStartedActivityForResult and hand the result back against it.
        Intent intent = parcelled(shadowOf(editor).peekNextStartedActivityForResult().intent);
        EditPreviewActivity partEdit = Robolectric.buildActivity(EditPreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return partEdit;
    }

    /** Part edit's confirm, its result handed back to the editor, which prepares again. */
    public static void confirm(VideoEditActivity editor, EditPreviewActivity partEdit) {
        partEdit.findViewById(R.id.right).performClick();
        // Asserted here so a part edit that stays open fails at once instead of at a later step.
        assertTrue(partEdit.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The result is parcelled like the request, so the editor never shares objects with part
        // edit.
        shadowOf(editor).receiveResult(request.intent, shadowOf(partEdit).getResultCode(), parcelled(shadowOf(partEdit).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Clicks a button of the alert shown last (DialogInterface.BUTTON_POSITIVE, _NEGATIVE). */
    public static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the button posted, such as the dismissal and whatever its listener queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenMediaPlayInTheEditorWhichPausesAndSeeks() throws Exception {
        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        Intent intent = pickTwoVideosAndAPhoto(picker);
        assertEquals(VideoEditActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<MediaObject> chosen = intent.getParcelableArrayListExtra("extra_media_list");
        // Two videos and one photo.
        assertEquals(3, chosen.size());

        VideoEditActivity editor = open(intent);
        assertTrue(editor.isPlaying());
        // With no transitions yet, the editor's length is the plain sum of the three clip
        // durations.
        assertEquals(chosen.get(0).getDuration() + chosen.get(1).getDuration() + chosen.get(2).getDuration(),
                editor.getDuration());

        View preview = editor.findViewById(R.id.epvPreview);
        preview.performClick(); // shows the player's bar
        preview.performClick(); // pauses
        assertFalse(editor.isPlaying());

        SeekBar bar = (SeekBar) editor.findViewById(R.id.sbEditor);
        // setProgress reports fromUser as false, so the listener is called directly with true, as
        // a user's drag would call it.
        bar.setProgress(5000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        // Seeking while paused moves the position but does not resume playback.
        assertEquals(5000, editor.getPlaybackPosition());
        assertFalse(editor.isPlaying());
    }

    @Test
    public void fullscreenHidesTheBarsAndBackBringsThemBack() throws Exception {
        openEditor();
        // The first click on the preview shows the player bar, which holds the fullscreen button.
        editor.findViewById(R.id.epvPreview).performClick();
        editor.findViewById(R.id.ivFullScreen).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.titlebar_layout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.rlEditorMenuAndSubLayout).getVisibility());

        // In fullscreen, back only leaves fullscreen; the editor stays open.
        editor.onBackPressed();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.titlebar_layout).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rlEditorMenuAndSubLayout).getVisibility());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void thePreviewHasTheFirstClipsShapeOrTheOneChosenInPartEdit() throws Exception {
        openEditor();
        assertEquals(320 / 240.0, EditorSession.aspectRatio, 0.01); // the first video's

        EditPreviewActivity partEdit = openPartEdit(editor);
        partEdit.findViewById(R.id.ivProportion).performClick();
        // The square choice is expected to give a ratio of 1.0, replacing the ratio taken from the
        // first clip.
        ShadowDialog.getLatestDialog().findViewById(R.id.proportion_square).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(editor, partEdit);
        assertEquals(1.0, EditorSession.aspectRatio, 0.01);
    }

    @Test
    public void exportWritesWhatWasEditedAndHandsTheVideoToTheHost() throws Exception {
        File folder = new File(app.getFilesDir(), "videos");
        final List<String> results = new ArrayList<String>();
        // Collects the path of every result broadcast; exactly one is expected once the export
        // ends.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra(Navigator.EXTRA_PATH));
            }
        }, new IntentFilter(Navigator.ACTION_RESULT));
        openEditor();

        editor.findViewById(R.id.right).performClick();
        // After 200 ms the export is midway: its dialog shows a progress above 0 and below 12000,
        // which is the media's total length in ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        int progress = ((android.widget.ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.export_progress)).getProgress();
        assertTrue(progress > 0 && progress < 12000);
        // One more second lets the export finish and the broadcast arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, results.size());
        File video = new File(results.get(0));
        assertEquals(folder, video.getParentFile());
        assertTrue(video.getName().matches("VIDEO_\\d{8}_\\d{9}\\.mp4"));
        // In these tests the exported file is a text list: a header, then one object line per clip
        // in timeline order, then an audio object from the assets.
        List<String> lines = Files.readAllLines(video.toPath());
        assertTrue(lines.get(0), lines.get(0).startsWith("export 640x480,proportion(0.0),duration(12000)"));
        assertTrue(lines.get(1).startsWith("VideoObject(") && lines.get(1).contains("video_pattern.mp4"));
        assertTrue(lines.get(2).startsWith("VideoObject(") && lines.get(2).contains("video_bars.mp4"));
        assertTrue(lines.get(3).startsWith("ImageObject(") && lines.get(3).contains("photo_pattern.jpg"));
        assertTrue(lines.get(4), lines.get(4).startsWith("AudioObject(") && lines.get(4).contains("/assets/kxp/"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anExportLimitCutsTheClipsAndKeepsTheEffectsThatStartWithinIt() throws Exception {
        // With a 5000 ms limit, the 3000 ms pattern video is kept whole, the 5000 ms bars video is
        // cut to 2000 ms (3000 + 2000 = 5000), and the photo that follows is dropped.
        XpkSdk.getXpksdkService().getExportConfig().exportVideoDuration = 5000;
        openEditor();
        WordRange words = new WordRange(0, 12000);
        // Two words of 1000 ms each inside a range spanning all 12000 ms: the one at 1000 starts
        // within the limit and must be kept; the one at 8000 starts past it and must be absent.
        for (int start : new int[]{1000, 8000}) {
            SubtitleEffectsObject word = new SubtitleEffectsObject("word" + start + ".png", 100, 50);
            word.setTimelineRange(start, start + 1000);
            words.addEffect(word);
        }
        ArrayList<WordRange> ranges = new ArrayList<WordRange>();
        ranges.add(words);
        EditorSession.getInstance().setWordRanges(ranges);

        String list = export();
        assertTrue(list, list.contains("video_pattern.mp4),size(320x240),duration(3000)"));
        assertTrue(list, list.contains("video_bars.mp4),size(240x320),duration(2000)")); // cut at 5 s
        assertFalse(list, list.contains("photo_pattern.jpg"));
        assertTrue(list, list.contains("word1000.png"));
        assertFalse(list, list.contains("word8000.png"));
    }

    @Test
    public void aCancelledExportLeavesNoFileAndTheEditorOpen() throws Exception {
        File folder = new File(app.getFilesDir(), "videos");
        openEditor();
        editor.findViewById(R.id.right).performClick();
        // After 100 ms the progress dialog is up; its cancel button asks for confirmation before
        // stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.export_cancel).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE); // "是"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // nor the one of the cancelling
        assertFalse(editor.isFinishing());
        // folder.list() would be null if the folder were missing, so this also requires the folder
        // to exist, with no partial file left in it.
        assertEquals(0, folder.list().length);
        // Preview playback resumes after the export is cancelled.
        assertTrue(editor.isPlaying());
    }

    @Test
    public void backAsksBeforeTheEditIsGivenUp() throws Exception {
        openEditor();
        // left asks first instead of finishing; declining keeps the editor open.
        editor.findViewById(R.id.left).performClick();
        assertFalse(editor.isFinishing());
        clickButton(DialogInterface.BUTTON_NEGATIVE); // "取消"
        assertFalse(editor.isFinishing());

        // Back raises the same question, and accepting finishes the editor.
        editor.onBackPressed();
        clickButton(DialogInterface.BUTTON_POSITIVE); // "确定"
        assertTrue(editor.isFinishing());
    }

    @Test
    public void partEditGivesTheClipsBackUnchangedOrWithOneDeleted() throws Exception {
        openEditor();
        // A round trip through part edit without changes keeps all 12000 ms.
        confirm(editor, openPartEdit(editor));
        assertEquals(12000, editor.getDuration());

        EditPreviewActivity partEdit = openPartEdit(editor);
        DraggableAddGridView grid = (DraggableAddGridView) partEdit.findViewById(R.id.gridVideosDstArray);
        grid.getChildAt(0).findViewById(R.id.rlRemove).performClick(); // the first video, selected
        clickButton(DialogInterface.BUTTON_POSITIVE); // "是"
        confirm(editor, partEdit);
        // Removing the first video, 3000 ms long, leaves 12000 − 3000 = 9000 ms.
        assertEquals(9000, editor.getDuration());
        assertTrue(editor.isPlaying());
    }

    @Test
    public void aFirstClipLongerThanTheLimitIsExportedAloneWithoutTransitions() throws Exception {
        // A 2000 ms limit is shorter than the 3000 ms first clip, so only that clip, cut to 2000,
        // is exported; with no second clip, no transition line may appear even though every gap
        // was given one.
        XpkSdk.getXpksdkService().getExportConfig().exportVideoDuration = 2000;
        openEditor();
        tab(editor, R.id.rb_transition).getView().findViewById(R.id.transition_radom).performClick(); // every gap
        editor.findViewById(R.id.right).performClick();
        idle(800);

        String list = export();
        assertTrue(list, list.contains("video_pattern.mp4),size(320x240),duration(2000)"));
        assertFalse(list, list.contains("video_bars.mp4"));
        assertFalse(list, list.contains("\nTransition"));
    }

    @Test
    public void theTimerThatHidesThePlayerMenuEndsWithTheEditor() throws Exception {
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class,
                pickTwoVideosAndAPhoto(Robolectric.buildActivity(SelectMediaActivity.class).setup().get())).setup();
        idle(300);
        controller.get().findViewById(R.id.epvPreview).performClick();
        // The private timer is read by reflection before the activity is torn down, so the test
        // can check the timer itself afterwards.
        final Timer timer = ReflectionHelpers.getField(controller.get(), "hideControlsTimer");
        controller.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so the
        // throw shows the editor's teardown cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
