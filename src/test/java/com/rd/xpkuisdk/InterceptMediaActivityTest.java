/*
 * Tests the trim screen as the preview screen opens it. open builds an intent with the clip, its
 * VideoOb and an optional return type, then waits for the trim bar through bar. drag and barX turn
 * clip times into touch positions on the bar, and the tests read the range back from the bar and
 * from the result intent. With a return type set, confirming broadcasts a page request to the
 * host, and startExport answers it so the export dialog runs. The tests then follow its progress,
 * the result broadcast and the render list file, or a cancel that leaves no output.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.ExportProgressDialog;
import com.rd.xpkuisdk.ui.extrangseekbar.ExtRangeSeekbarPlus;
import com.rd.xpkuisdk.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InterceptMediaActivityTest {
    private Application app;
    /**
     * The clip parsed from the installed test video; open hands it to the screen, and the
     * assertions compare durations and its data source against it.
     */
    private VideoObject clip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        TestMedia.install(app);
        clip = (VideoObject) EnhanceVideoEditor.createMediaObject(
                new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/video_pattern.mp4").getPath());
    }

    /** As EditPreviewActivity opens the trim screen: the clip and its VideoOb (addVideoOb). */
    private InterceptMediaActivity open(int returnType) throws Exception {
        VideoOb vob = ClipScreensTest.videoOb(clip);
        Intent intent = new Intent(app, InterceptMediaActivity.class).putExtra("intercept_media_objects", clip)
                .putExtra("intercept_mediaob_objects", vob);
        // A returnType of 0 adds no extra, and those tests get the range back as a result intent;
        // the export tests pass 1 to take the host path.
        if (returnType != 0) {
            intent.putExtra("intercept_return_type", returnType);
        }
        InterceptMediaActivity activity = Robolectric.buildActivity(InterceptMediaActivity.class, intent).setup().get();
        // Waiting here means every test starts with the bar laid out, so the width barX reads is
        // real.
        bar(activity);
        return activity;
    }

    /** The trim bar, once it shows: the player prepares, then the thumbnails are laid out on a worker thread. */
    static ExtRangeSeekbarPlus bar(InterceptMediaActivity activity) throws Exception {
        final View bar = activity.findViewById(R.id.m_extRangeSeekBar);
        EditorPanelTestBase.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getVisibility() == View.VISIBLE;
            }
        });
        return (ExtRangeSeekbarPlus) bar;
    }

    static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // Every event runs along the view's vertical middle, so only x changes; the midpoint move
        // gives an intermediate position, and the final idle lets posted work run before the
        // caller asserts.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The x of a time on the trim bar, whose handles take 16 dp at each end. */
    static float barX(ExtRangeSeekbarPlus bar, int duration, long time) {
        // Example: at density 2 the handle is 32 px; on a 1000 px bar, a quarter of the duration
        // gives 32 + 936 * 0.25 = 266.
        float handle = 16 * bar.getResources().getDisplayMetrics().density;
        return handle + (bar.getWidth() - 2 * handle) * time / duration;
    }

    @Test
    public void trimWithTheHandlesAndFineAdjustReturnsTheRange() throws Exception {
        InterceptMediaActivity activity = open(0);
        int duration = clip.getDuration();
        ExtRangeSeekbarPlus bar = (ExtRangeSeekbarPlus) activity.findViewById(R.id.m_extRangeSeekBar);
        assertEquals(duration, bar.getRangeEnd());

        // Moves the start handle from 0 to a quarter of the clip; the tolerance of a fiftieth of
        // the duration absorbs pixel rounding, and mode 1 keeps the start handle chosen for the
        // next step.
        drag(bar, barX(bar, duration, 0), barX(bar, duration, duration / 4));
        long start = bar.getRangeStart();
        assertEquals(duration / 4, start, duration / 50);
        assertEquals(1, bar.mode);

        // With the start handle chosen, a drag over the preview moves it by a tenth of the clip.
        View preview = activity.findViewById(R.id.progressView);
        // From half to 60% of the preview width is a tenth of the width, which must move the start
        // by a tenth of the clip.
        drag(preview, preview.getWidth() / 2f, preview.getWidth() * 0.6f);
        assertEquals(start + duration / 10, bar.getRangeStart(), duration / 50);

        activity.findViewById(R.id.ebtnSure).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        VideoOb vob = result.getParcelableExtra("intercept_mediaob_objects");
        MediaObject media = result.getParcelableExtra("intercept_media_objects");
        // The end stays at the full duration because only the start moved, and the VideoOb and the
        // MediaObject in the result carry the same range.
        assertEquals(bar.getRangeStart(), vob.startTime);
        assertEquals(duration, vob.endTime);
        assertEquals(vob.startTime, media.getStartTime());
        assertEquals(duration, media.getEndTime());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRangeUnderOneSecondIsWidenedToOneSecond() throws Exception {
        InterceptMediaActivity activity = open(0);
        int duration = clip.getDuration();
        ExtRangeSeekbarPlus bar = (ExtRangeSeekbarPlus) activity.findViewById(R.id.m_extRangeSeekBar);

        // Moving the end handle from the clip's end to 300 ms would leave 300 ms; the label and
        // the result both show it widened to 0 to 1000.
        drag(bar, barX(bar, duration, duration), barX(bar, duration, 300));
        assertEquals("00:01.0", ((TextView) activity.findViewById(R.id.tvRemainDuration)).getText().toString());

        activity.findViewById(R.id.ebtnSure).performClick();
        VideoOb vob = shadowOf(activity).getResultIntent().getParcelableExtra("intercept_mediaob_objects");
        assertEquals(0, vob.startTime);
        assertEquals(1000, vob.endTime);
    }

    /** Trimming for the host: confirm asks the host (page 4), whose answer 0 exports the trim. */
    private ExportProgressDialog startExport(InterceptMediaActivity activity) {
        activity.findViewById(R.id.ebtnSure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest broadcast is taken, so the page request must be the last one sent when
        // confirm is clicked.
        Intent page = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Navigator.ACTION_OPEN_PAGE, page.getAction());
        assertEquals(4, page.getIntExtra(Navigator.EXTRA_PAGE, 0));

        // The 100 ms idle lets the screen react to the answer and show its export dialog, which is
        // then the latest dialog.
        XpkSdk.returnTrimType(app, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (ExportProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void exportsTheTrimmedClipWithProgress() throws Exception {
        InterceptMediaActivity activity = open(1);
        ExportProgressDialog dialog = startExport(activity);
        ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.export_progress);
        // The maximum is the clip's duration, and after 200 ms the progress must lie strictly
        // between 0 and that end.
        assertEquals(clip.getDuration(), progress.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());

        // Another second lets the export finish; the last broadcast must then be the result, whose
        // path holds a render list naming the source clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Navigator.ACTION_RESULT, result.getAction());
        String path = result.getStringExtra(Navigator.EXTRA_PATH);
        String renderList = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        assertTrue(renderList, renderList.contains("VideoObject(" + clip.getDataSource() + ")"));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingAnExportDeletesItsOutput() throws Exception {
        InterceptMediaActivity activity = open(1);
        ExportProgressDialog dialog = startExport(activity);
        dialog.findViewById(R.id.export_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Cancelling..." shows until the engine ends the export and playback resumes.
        Dialog cancelling = ShadowDialog.getLatestDialog();
        assertEquals("取消中...", ((TextView) cancelling.findViewById(R.id.loading_message)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(cancelling.isShowing());
        assertFalse(dialog.isShowing());
        // No broadcast may be a result, and no .mp4 may remain beside the temporary video path, so
        // a cancel neither reports nor keeps output; the screen stays open.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(Navigator.ACTION_RESULT.equals(sent.getAction()));
        }
        for (String name : new File(FileUtils.getTempVideoPath()).getParentFile().list()) {
            assertFalse(name, name.endsWith(".mp4"));
        }
        assertFalse(activity.isFinishing());
    }
}
