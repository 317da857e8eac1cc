/*
 * Opens two clip-editing screens with the extras they are given, presses their buttons, confirms,
 * and reads the result Intent. The crop, rotate and mirror screen must return the same clip,
 * rotated, mirrored and cropped to a square, with the caller's VideoOb alongside. The speed screen
 * must preview at the new speed and return the VideoOb and its media at that speed. Setup
 * initializes the SDK and installs the test media, and media(path) builds a model object for a
 * file under external storage.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.VideoOb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        // The .jpg path comes back as an ImageObject and the .mp4 as a VideoObject, as the casts
        // in the tests rely on.
        return EnhanceVideoEditor.createMediaObject(new File(Environment.getExternalStorageDirectory(), path).getPath());
    }

    /** The clip's VideoOb, as EditPreviewActivity.addVideoOb makes it. */
    static VideoOb videoOb(MediaObject item) {
        // Anything other than a video gets speed 1.0.
        float speed = item instanceof VideoObject ? ((VideoObject) item).getSpeed() : 1.0f;
        // The clip's start and end times are passed for each of the three time pairs.
        return new VideoOb(item.getStartTime(), item.getEndTime(), item.getStartTime(), item.getEndTime(),
                item.getStartTime(), item.getEndTime(), item, speed, 0, null, 0);
    }

    private static Intent confirm(Activity activity) {
        // Confirming must set RESULT_OK and finish the screen.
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
        // Mirroring shows on the preview image as a horizontal scale of -1.
        assertEquals(-1f, activity.findViewById(R.id.ivCropPreview).getScaleX(), 0);

        Intent result = confirm(activity);
        ImageObject edited = result.getParcelableExtra("video_info_key");
        // The result carries the same clip, identified by its id.
        assertEquals(photo.getId(), edited.getId());
        assertEquals(90, edited.getRotation());
        assertTrue(edited.isMirror());
        Rect crop = edited.getCropRect();
        // The crop is a square whose side is the smaller of the photo's base width and height.
        assertEquals(Math.min(photo.getBaseWidth(), photo.getBaseHeight()), crop.width());
        assertEquals(crop.width(), crop.height());
        // The VideoOb comes back as the same instance that was passed in, not a copy.
        assertSame(vob, result.getParcelableExtra("extra_media_ob"));
    }

    @Test
    public void speedReturnsTheVideoObAtTheNewSpeed() {
        VideoObject video = (VideoObject) media("DCIM/Camera/video_pattern.mp4");
        int duration = video.getDuration();
        Intent intent = new Intent(app, SpeedPreviewActivity.class).putExtra("video_info_key", videoOb(video))
                .putExtra("xpk_all_media_mute", true);
        Activity activity = Robolectric.buildActivity(SpeedPreviewActivity.class, intent).setup().get();
        // Running the looper after choosing double speed lets the preview start playing.
        activity.findViewById(R.id.speed_double).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EnhancePlaybackView player = (EnhancePlaybackView) activity.findViewById(R.id.epvPreview);
        assertTrue(player.isPlaying());
        // At double speed the preview lasts half the clip's duration.
        assertEquals(duration / 2, player.getDuration());

        VideoOb result = confirm(activity).getParcelableExtra("video_info_key");
        // The speed is set on both the returned VideoOb and the VideoObject it holds.
        assertEquals(2f, result.getSpeed(), 0);
        assertEquals(2f, ((VideoObject) result.media).getSpeed(), 0);
    }
}
