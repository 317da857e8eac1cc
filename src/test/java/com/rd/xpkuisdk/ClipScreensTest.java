package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.RdSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The clip screens EditPreviewActivity opens, each with the extras it puts and reads back. */
@RunWith(RobolectricTestRunner.class)
public class ClipScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        TestMedia.install(app);
    }

    private MediaObject media(String path) {
        return EnhanceVideoEditor.createMediaObject(new File(Environment.getExternalStorageDirectory(), path).getPath());
    }

    /** EditPreviewActivity.addVideoOb. */
    private static VideoOb videoOb(MediaObject item) {
        float speed = item instanceof VideoObject ? ((VideoObject) item).getSpeed() : 1.0f;
        return new VideoOb(item.getStartTime(), item.getEndTime(), item.getStartTime(), item.getEndTime(),
                item.getStartTime(), item.getEndTime(), item, speed, 0, null, 0);
    }

    private static Intent confirm(Activity activity) {
        activity.findViewById(R.id.ebtnSure).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void cropRotateMirrorReturnsTheEditedClip() {
        ImageObject photo = (ImageObject) media("DCIM/Camera/photo_pattern.jpg");
        VideoOb vob = videoOb(photo);
        Intent intent = new Intent(app, CropRotateMirrorActivity.class).putExtra("video_info_key", photo)
                .putExtra("extra_media_ob", vob);
        Activity activity = Robolectric.buildActivity(CropRotateMirrorActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnRotate).performClick();
        activity.findViewById(R.id.btnMirror).performClick();
        activity.findViewById(R.id.btnCrop).performClick();
        assertEquals(-1f, activity.findViewById(R.id.ivCropPreview).getScaleX(), 0);

        Intent result = confirm(activity);
        ImageObject edited = result.getParcelableExtra("video_info_key");
        assertEquals(photo.getId(), edited.getId());
        assertEquals(90, edited.getRotation());
        assertTrue(edited.isMirror());
        Rect crop = edited.getCropRect();
        assertEquals(Math.min(photo.getBaseWidth(), photo.getBaseHeight()), crop.width());
        assertEquals(crop.width(), crop.height());
        assertSame(vob, result.getParcelableExtra("extra_media_ob"));
    }

    @Test
    public void speedReturnsTheVideoObAtTheNewSpeed() {
        VideoObject video = (VideoObject) media("DCIM/Camera/video_pattern.mp4");
        int duration = video.getDuration();
        Intent intent = new Intent(app, SpeedPreviewActivity.class).putExtra("video_info_key", videoOb(video))
                .putExtra("xpk_all_media_mute", true);
        Activity activity = Robolectric.buildActivity(SpeedPreviewActivity.class, intent).setup().get();
        activity.findViewById(R.id.speed_double).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EnhancePlaybackView player = (EnhancePlaybackView) activity.findViewById(R.id.epvPreview);
        assertTrue(player.isPlaying());
        assertEquals(duration / 2, player.getDuration());

        VideoOb result = confirm(activity).getParcelableExtra("video_info_key");
        assertEquals(2f, result.getSpeed(), 0);
        assertEquals(2f, ((VideoObject) result.media).getSpeed(), 0);
    }

    private Activity openImageDuration(MediaObject photo, int progress) {
        Intent intent = new Intent(app, ImageDurationActivity.class).putExtra("video_info_key", videoOb(photo));
        Activity activity = Robolectric.buildActivity(ImageDurationActivity.class, intent).setup().get();
        ((RdSeekBar) activity.findViewById(R.id.sbDuration)).setProgress(progress);
        return activity;
    }

    @Test
    public void imageDurationReturnsOnePictureOrTheDurationForAll() {
        MediaObject photo = media("Pictures/photo_green.jpg");
        Activity one = openImageDuration(photo, 25);
        assertEquals("0:03.0", ((TextView) one.findViewById(R.id.tvDuration)).getText().toString());
        Intent result = confirm(one);
        assertFalse(result.hasExtra("extra_media_objects_ext_applytoall"));
        VideoOb vob = result.getParcelableExtra("extra_media_objects");
        assertEquals(3000, vob.media.getDuration());
        assertEquals(0, vob.startTime);
        assertEquals(3000, vob.endTime);

        Activity all = openImageDuration(photo, 5);
        all.findViewById(R.id.sbApplyToAll).performClick();
        result = confirm(all);
        assertEquals(1000, result.getIntExtra("extra_media_objects_ext_applytoall", 0));
        assertNull(result.getParcelableExtra("extra_media_objects"));
    }

    @Test
    public void sortReturnsTheClipsInTheDraggedOrder() {
        ArrayList<MediaObject> clips = new ArrayList<MediaObject>();
        ArrayList<VideoOb> videoObs = new ArrayList<VideoOb>();
        ArrayList<AddItem> gaps = new ArrayList<AddItem>();
        for (String path : new String[]{"DCIM/Camera/video_pattern.mp4", "DCIM/Camera/photo_pattern.jpg", "Pictures/photo_green.jpg"}) {
            MediaObject clip = media(path);
            clips.add(clip);
            videoObs.add(videoOb(clip));
            gaps.add(new AddItem());
        }
        Intent intent = new Intent(app, SortMediaActivity.class).putExtra("sort_additem_list", gaps)
                .putExtra("sort_media_list", clips).putExtra("sort_meidaob_list", videoObs);
        Activity activity = Robolectric.buildActivity(SortMediaActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A long press picks the first clip up; it is dragged over the third and let go.
        GridView grid = (GridView) activity.findViewById(R.id.gridSort);
        View first = grid.getChildAt(0);
        View third = grid.getChildAt(2);
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
                first.getLeft() + first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        time = SystemClock.uptimeMillis();
        float x = third.getLeft() + third.getWidth() / 2f;
        float y = third.getTop() + third.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));

        Intent result = confirm(activity);
        ArrayList<MediaObject> sorted = result.getParcelableArrayListExtra("sort_media_list");
        assertSame(clips.get(1), sorted.get(0));
        assertSame(clips.get(2), sorted.get(1));
        assertSame(clips.get(0), sorted.get(2));
        assertSame(gaps, result.getParcelableArrayListExtra("sort_additem_list"));
        assertSame(videoObs, result.getParcelableArrayListExtra("sort_meidaob_list"));
    }
}
